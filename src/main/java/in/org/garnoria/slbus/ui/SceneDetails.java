/*
 * Shows the scene under the name of the first entry in SCENES. When asked, it runs the whole list
 * through BusCom, and it hands the same list on to the schedule screen. The list read in onCreate
 * is the state that every button shares.
 */
package in.org.garnoria.slbus.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import in.org.garnoria.buscom.main.BusCom;
import in.org.garnoria.buscom.model.Scenes;
import in.org.garnoria.slbus.R;
import in.org.garnoria.slbus.core.AppSettingsSmartLiving;

import java.util.ArrayList;

/**
 * One scene of a group: runs it on every controller of the group that holds it (the SCENES list has
 * one entry per controller) and opens the scene's schedules.
 */
public class SceneDetails extends BaseActivity {

    /**
     * Holds one entry per controller that has the scene; it is null when the intent carries no
     * SCENES extra.
     */
    private ArrayList<Scenes> scenes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scene_details);

        scenes = (ArrayList<Scenes>) getIntent().getSerializableExtra("SCENES");
        String groupName = getIntent().getStringExtra("GROUP_NAME");
        ((TextView) findViewById(R.id.appTitle)).setText(groupName != null ? groupName
                : getResources().getString(R.string.application_name_lbl));
        // All entries belong to one scene, so the first one gives the name. With an empty or
        // absent list, the name view keeps its layout text.
        if (scenes != null && scenes.size() > 0) {
            ((TextView) findViewById(R.id.sceneNameTv)).setText(scenes.get(0).getScenesName());
        }

        findViewById(R.id.settingBtn).setOnClickListener(v -> {
            Intent intent = new Intent(SceneDetails.this, SettingActivity.class);
            // CLEAR_TOP reuses a SettingActivity already on the back stack and drops the screens
            // above it, instead of stacking a second copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        });

        findViewById(R.id.runSceneBtn).setOnClickListener(v -> {
            BusCom com = new BusCom(SceneDetails.this, AppSettingsSmartLiving.getUuid());
            com.invokeGroupSceneList(scenes, (obj, result) -> {
            });
        });

        findViewById(R.id.sceneScheduleBtn).setOnClickListener(v -> {
            Intent intent = new Intent(SceneDetails.this, SchedularSceneListActivity.class);
            intent.putExtra("SCENES", scenes);
            startActivity(intent);
        });
    }
}
