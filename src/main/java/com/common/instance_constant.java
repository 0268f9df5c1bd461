package com.common;

public class instance_constant {

    /**
     * Index equals the command code in the trailing binary comments, 0 to 31. Codes 16 to 31
     * select scene code − 16, e.g. 0b00010011 = 19 gives "Go To Scene 3". Codes above 31 have no
     * name here.
     */
    public static final String[] commandNames={
            "OFF",//0b00000000,
            "UP",//0b00000001,
            "DOWN",//0b00000010,
            "STEP UP",//0b00000011,
            "STEP DOWN",//0b00000100,
            "RECALL MAX LEVEL",//0b00000101,
            "RECALL MIN LEVEL",//0b00000110,
            "STEP DOWN AND STOP",//0b00000111,
            "ON AND STEP UP",//0b00001000,
            "SL_CMD9_FORBIDDEN",//0b00001001,
            "CMD10 RESERVED",//0b00001010,
            "CMD11 RESERVED",//0b00001011,
            "OPEN THE DOOR",//0b00001100,
            "CMD13 RESERVED",//0b00001101,
            "CMD14 RESERVED",//0b00001110,
            "CMD15 RESERVED",//0b00001111,
            "Go To Scene 0",// 0b00010000,
            "Go To Scene 1",// 0b00010001,
            "Go To Scene 2",// 0b00010010,
            "Go To Scene 3",// 0b00010011,
            "Go To Scene 4",// 0b00010100,
            "Go To Scene 5",// 0b00010101,
            "Go To Scene 6",// 0b00010110,
            "Go To Scene 7",// 0b00010111,
            "Go To Scene 8",// 0b00011000,
            "Go To Scene 9",// 0b00011001,
            "Go To Scene 10",// 0b00011010,
            "Go To Scene 11",// 0b00011011,
            "Go To Scene 12",// 0b00011100,
            "Go To Scene 13",// 0b00011101,
            "Go To Scene 14",// 0b00011110,
            "Go To Scene 15"// 0b00011111,
    };
}
