/*
 * Stores one air-conditioner control state: the chosen AC, fan, swing and sleep modes as enum
 * values, plus boolean flags for which features and AC modes are supported. The constructor sets
 * every flag to true, so a new instance reports full support until a caller clears flags through
 * the setters. The four mode selections start as null because the constructor does not assign
 * them. The class only holds values: no method checks a selected mode against its flag, so callers
 * must keep the two consistent.
 */
package in.org.garnoria.slbus.model;

public class ModeType {
    /**
     * Ten constants in declaration order; any code that relies on ordinal() or values() order
     * changes if constants are added or reordered.
     */
    public enum AcMode{
        TURBO,AUTO,COOL,DRY,ECO,FAN,ICOOl,CUSTOM,HEAT,WTHER
    }
    /**
     * AUTO also appears in AcMode and SwingMode, but they are separate types, so each use must be
     * qualified by its enum.
     */
    public enum FanMode {
        AUTO,LOW,MEDIUM,HIGH,MAX
    }
    /**
     * Five fixed positions come first and AUTO last, so POS1 has ordinal 0 and AUTO has ordinal 5.
     */
    public enum SwingMode{
        POS1,POS2,POS3,POS4,POS5,AUTO
    }
    public enum SleepMode{
        SLEEP1,SLEEP2,SLEEP3
    }
    /**
     * The current selections stay null until their setters are called, so readers of the getters
     * must handle null.
     */
    private AcMode acMode;
    private FanMode fanMode;
    private SleepMode sleepMode;
    private SwingMode swingMode;
    /**
     * Feature-level flags; the constructor sets each one to true.
     */
    private boolean mode_supported;
    private boolean fanspeed_supported;
    private boolean pos_supported;
    private boolean fav_supported;
    private boolean timers_supported;
    private boolean smart_supported;
    private boolean roomtmpor_supported;
    private boolean settmr_supported;
    /**
     * Per-AC-mode flags. Only eight AcMode constants have a flag, and the other six flag fields
     * are declared further down.
     */
    private boolean acmode_turbo_supported;
    private boolean acmode_cool_supported;

    public boolean isAcmode_turbo_supported() {
        return acmode_turbo_supported;
    }

    public void setAcmode_turbo_supported(boolean acmode_turbo_supported) {
        this.acmode_turbo_supported = acmode_turbo_supported;
    }

    public boolean isAcmode_cool_supported() {
        return acmode_cool_supported;
    }

    public void setAcmode_cool_supported(boolean acmode_cool_supported) {
        this.acmode_cool_supported = acmode_cool_supported;
    }

    public boolean isAcmode_eco_supported() {
        return acmode_eco_supported;
    }

    public void setAcmode_eco_supported(boolean acmode_eco_supported) {
        this.acmode_eco_supported = acmode_eco_supported;
    }

    public boolean isAcmode_dry_supported() {
        return acmode_dry_supported;
    }

    public void setAcmode_dry_supported(boolean acmode_dry_supported) {
        this.acmode_dry_supported = acmode_dry_supported;
    }

    public boolean isAcmode_auto_supported() {
        return acmode_auto_supported;
    }

    public void setAcmode_auto_supported(boolean acmode_auto_supported) {
        this.acmode_auto_supported = acmode_auto_supported;
    }

    public boolean isAcmode_fan_supported() {
        return acmode_fan_supported;
    }

    public void setAcmode_fan_supported(boolean acmode_fan_supported) {
        this.acmode_fan_supported = acmode_fan_supported;
    }

    public boolean isAcmode_heat_supported() {
        return acmode_heat_supported;
    }

    public void setAcmode_heat_supported(boolean acmode_heat_supported) {
        this.acmode_heat_supported = acmode_heat_supported;
    }

    public boolean isAcmode_wthr_supported() {
        return acmode_wthr_supported;
    }

    public void setAcmode_wthr_supported(boolean acmode_wthr_supported) {
        this.acmode_wthr_supported = acmode_wthr_supported;
    }

    /**
     * These fields sit after their accessors, but Java field order has no effect here because the
     * constructor assigns all of them explicitly.
     */
    private boolean acmode_eco_supported;
    private boolean acmode_dry_supported;
    private boolean acmode_auto_supported;
    private boolean acmode_fan_supported;
    private boolean acmode_heat_supported;
    private boolean acmode_wthr_supported;
    /**
     * Sets all sixteen flags to true: eight AC-mode flags and eight feature flags. A fresh
     * instance therefore claims every capability, and a caller that knows a device lacks one must
     * call the matching setter with false.
     */
    public ModeType(){
        this.acmode_turbo_supported=true;
        this.acmode_cool_supported=true;
        this.acmode_eco_supported=true;
        this.acmode_dry_supported=true;
        this.acmode_auto_supported=true;
        this.acmode_fan_supported=true;
        this.acmode_heat_supported=true;
        this.acmode_wthr_supported=true;
        this.mode_supported=true;
        this.fanspeed_supported=true;
        this.pos_supported=true;
        this.fav_supported=true;
        this.timers_supported=true;
        this.smart_supported=true;
        this.roomtmpor_supported=true;
        this.settmr_supported=true;

    }

    public boolean isMode_supported() {
        return mode_supported;
    }

    public void setMode_supported(boolean mode_supported) {
        this.mode_supported = mode_supported;
    }

    public boolean isFanspeed_supported() {
        return fanspeed_supported;
    }

    public void setFanspeed_supported(boolean fanspeed_supported) {
        this.fanspeed_supported = fanspeed_supported;
    }

    public boolean isPos_supported() {
        return pos_supported;
    }

    public void setPos_supported(boolean pos_supported) {
        this.pos_supported = pos_supported;
    }

    public boolean isFav_supported() {
        return fav_supported;
    }

    public void setFav_supported(boolean fav_supported) {
        this.fav_supported = fav_supported;
    }

    public boolean isTimers_supported() {
        return timers_supported;
    }

    public void setTimers_supported(boolean timers_supported) {
        this.timers_supported = timers_supported;
    }

    public boolean isSmart_supported() {
        return smart_supported;
    }

    public void setSmart_supported(boolean smart_supported) {
        this.smart_supported = smart_supported;
    }

    public boolean isRoomtmpor_supported() {
        return roomtmpor_supported;
    }

    public void setRoomtmpor_supported(boolean roomtmpor_supported) {
        this.roomtmpor_supported = roomtmpor_supported;
    }

    public boolean isSettmr_supported() {
        return settmr_supported;
    }

    public void setSettmr_supported(boolean settmr_supported) {
        this.settmr_supported = settmr_supported;
    }

    /**
     * Returns null unless setAcMode was called, because the constructor leaves acMode unset.
     */
    public AcMode getAcMode() {
        return acMode;
    }

    /**
     * Accepts any value, including null, and does not consult the matching acmode_*_supported
     * flag.
     */
    public void setAcMode(AcMode acMode) {
        this.acMode = acMode;
    }

    public FanMode getFanMode() {
        return fanMode;
    }

    public void setFanMode(FanMode fanMode) {
        this.fanMode = fanMode;
    }

    public SwingMode getSwingMode() {
        return swingMode;
    }

    public void setSwingMode(SwingMode swingMode) {
        this.swingMode = swingMode;
    }

    public SleepMode getSleepMode() {
        return sleepMode;
    }

    public void setSleepMode(SleepMode sleepMode) {
        this.sleepMode = sleepMode;
    }
}
