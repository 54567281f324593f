/**
 * The texts and lists that GameScreen shows.
 */
public final class GameStrings {
    /**
     * Plain main menu, in the order of keyPressed case 3.
     */
    public static final String[] mainMenuItems = {"New Game", "Select Round", "Death Mode", "Help", "Settings", "About", "Exit"};
    /**
     * Main menu when URL_ECAP_GMG is set: adds High Scores at 3 and More Games at 6.
     */
    public static final String[] altMainMenuItems = {"New Game", "Select Round", "Death Mode", "High Scores", "Help", "Settings", "More Games",
            "About", "Exit"};
    /**
     * Pause menu, in onPauseMenuKey's order.
     */
    public static final String[] pauseMenuItems = {"Resume", "Restart", "Help", "Settings", "Menu", "Quit"};
    private static final String[] storyNames = {"Arrival", "Outer Fence", "Motor Pool", "Barracks", "Watchtower", "Supply Depot", "The Cells",
            "Power Plant", "Radar Room", "Armory", "Lab Entrance", "Ellen", "Cold Storage", "Test Chamber", "Control Room", "Escape Tunnel",
            "Breakout"};
    /**
     * Death mode rounds 0-16.
     */
    public static final String[] deathTitles = {"Death 1", "Death 2", "Death 3", "Maze A", "Death 4", "Death 5", "Death 6", "Maze B", "Death 7",
            "Death 8", "Death 9", "Memories", "Death 10", "Death 11", "Death 12", "Death 13", "Farewell"};
    /**
     * One per step-counted story level: 1-5, 7-10 and 12-15, in stepLimits' order.
     */
    public static final String[] stageNames = {"2 " + storyNames[1], "3 " + storyNames[2], "4 " + storyNames[3], "5 " + storyNames[4],
            "6 " + storyNames[5], "8 " + storyNames[7], "9 " + storyNames[8], "10 " + storyNames[9], "11 " + storyNames[10],
            "13 " + storyNames[12], "14 " + storyNames[13], "15 " + storyNames[14], "16 " + storyNames[15]};
    /**
     * Speaker names: the hero (tag 0), tag 21, tag 20, anyone else.
     */
    public static final String[] speakerNames = {"Michael", "Ellen", "Dr.King", "Guard"};
    public static final String[] moreGameTitles = {"More action games", "More puzzle games", "More sports games", "Press 5 to visit our site"};
    public static final String soundQuestionText = "Turn sound on?\nYes: 5     No: left soft key";
    public static final String titleScreenText = "Press 5 to start";
    public static final String introText = "Press 5 to continue";
    public static final String loadingText = "Loading...";
    public static final String quitText = "Quit the game ?";
    public static final String clearText = "Mission complete !";
    public static final String failText = "Mission failed !";
    public static final String retryText = "5: try again\nLeft soft key: menu";

    public static String levelName(byte level) {
        return (level + 1) + " " + storyNames[level];
    }
}
