/*
 * Board and rule settings read from a ChatMessage's parameters. fromParams is the only way to
 * build one, since the constructor is private. The fallbacks passed to getInt are 1, 1, 6 and 7.
 */
package app.client;

import message.ChatMessage;

public class MatchSettings {
    private boolean mayReject;
    private String mode;
    private boolean ranked;
    private int cols;
    private int rows;

    private MatchSettings() {
    }

    public static MatchSettings fromParams(ChatMessage p) {
        MatchSettings config = new MatchSettings();
        // Only 1 means true, so 0 or 2 both turn the flag off.
        config.mayReject = p.getInt("mayreject", 1) == 1;
        config.ranked = p.getInt("ranked", 1) == 1;
        config.mode = p.getParam("mmode");
        config.rows = p.getInt("frr", 6);
        config.cols = p.getInt("frc", 7);
        // The fast7x7 mode forces a 7x7 board, whatever frr and frc say.
        if ("fast7x7".equals(config.mode)) {
            config.rows = 7;
            config.cols = 7;
        }
        return config;
    }

    public int getCols() {
        return this.cols;
    }

    public int getRows() {
        return this.rows;
    }
}
