/*
 * Holds a player's name, alias and active flag. The one-argument constructor marks the profile
 * active; the two-argument one leaves active false.
 */
package dialogs;

public class PlayerProfile {

    public String name;
    public String alias;
    public boolean active;

    public PlayerProfile(String name) {
        this.name = name;
        this.active = true;
    }

    public PlayerProfile(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }
}
