package app.client;

import message.ChatMessage;

public class MatchSettings {
    private boolean mayReject;
    private String mode;
    private boolean ranked;
    private int rejectCount;
    private int rejectRounds;

    private MatchSettings() {
    }

    public static MatchSettings fromParams(ChatMessage p) {
        MatchSettings config = new MatchSettings();
        // A missing flag reads as 1, so both flags default to enabled.
        config.mayReject = p.getInt("mayreject", 1) == 1;
        config.ranked = p.getInt("ranked", 1) == 1;
        config.mode = p.getParam("mmode");
        config.rejectRounds = p.getInt("frr", 6);
        config.rejectCount = p.getInt("frc", 7);
        // The fast7x7 mode forces both reject values to 7, whatever frr and frc say.
        if ("fast7x7".equals(config.mode)) {
            config.rejectRounds = 7;
            config.rejectCount = 7;
        }
        return config;
    }

    public int getRejectCount() {
        return this.rejectCount;
    }

    public int getRejectRounds() {
        return this.rejectRounds;
    }
}
