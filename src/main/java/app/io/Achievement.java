/*
 * Defines a fixed catalogue of unlockable and purchasable items as static instances, each with an
 * id, title, description and credit value, plus mutable unlocked, selected and quantity state. The
 * static all array is the only thing findById, totalCredits and totalQuantity scan, so an instance
 * left out of it can't be found or counted. Both totals count only entries that are both unlocked
 * and selected. Each total also changes a zero quantity to 1 as it goes, so reading a total
 * changes state.
 */
package app.io;

public class Achievement {

    public String id;
    public boolean repeatable;

    public boolean unlocked;
    public boolean selected;
    public int quantity;
    public String description;
    public int credits;
    public String title;

    /**
     * Private, so the static fields below are the only instances. unlocked starts false, and
     * selected and quantity keep their defaults of false and 0.
     */
    private Achievement(final String id, final boolean repeatable, final String title, final String description, final int credits) {
        this.id = id;
        this.repeatable = repeatable;
        unlocked = false;
        this.title = title;
        this.description = description;
        this.credits = credits;
    }

    public static int totalCredits() {
        int credits = 0;
        for (final Achievement achievement : all)
            if (achievement.unlocked && achievement.selected) {
                if (achievement.quantity == 0)
                    achievement.quantity = 1;
                // Credits scale with quantity. An entry worth 3 credits with quantity 2 adds 6;
                // one whose quantity was 0 now counts once and adds 3.
                credits += achievement.credits * achievement.quantity;
            }

        return credits;
    }

    /**
     * Linear scan of all by exact, case-sensitive id. Returns null when nothing matches; a null id
     * throws NullPointerException from equals.
     */
    public static final Achievement findById(final String id) {
        Achievement value = null;
        for (int i = 0; i < all.length; i++) {
            if (id.equals(all[i].id)) {
                value = all[i];
                break;
            }
        }

        return value;
    }

    /// Sums quantities of unlocked, selected achievements; a zero quantity is set to 1.
    public static int totalQuantity() {
        // Per-item credits are ignored here. Two unlocked, selected entries with quantities 0 and
        // 3 give 1 + 3 = 4.
        int credits = 0;
        for (final Achievement achievement : all)
            if (achievement.unlocked && achievement.selected) {
                if (achievement.quantity == 0)
                    achievement.quantity = 1;
                credits += achievement.quantity;
            }

        return credits;
    }

    public static Achievement bossCedit      = new Achievement("boss_cedit", false, "Unlock Alperen and Color Edit Mode", "Norvovia is completely free!\r Please support us to add new fighters and other fan stuff!", 2);
    public static Achievement cedit          = new Achievement("cedit", false, "Unlock Color Edit Mode", "Norvovia is completely free!\r Please support us to add new fighters and other fan stuff!", 1);
    public static Achievement arcadeCredit   = new Achievement("arcade_credit", true, "3 Credits for Eternal Challenge and Arcade Modes", "Norvovia is completely free!\r Please support us to add new fighters and other fan stuff!", 1);

    public static Achievement unlockDuke     = new Achievement("unlock_duke", false, "Unlock Andre with All Colors", "", 1);
    public static Achievement unlockNagashapa = new Achievement("unlock_nagashapa", false, "Unlock Nagashapa with All Colors", "", 1);
    public static Achievement unlockRungard  = new Achievement("unlock_rungard", false, "Unlock Rungard with All Colors", "", 1);
    public static Achievement unlockJaman    = new Achievement("unlock_jaman", false, "Unlock Jaman with All Colors", "", 1);
    public static Achievement unlockMirei    = new Achievement("unlock_mirei", false, "Unlock Mirei with All Colors", "", 1);
    public static Achievement unlockAlp      = new Achievement("unlock_alp", false, "Unlock Alperen with All Colors", "", 1);

    public static Achievement netThanks      = new Achievement("net_thanks", true, "Thanks for Net-Play", "We appreciate your support to keep Net-Play alive.\r - 1 credit.", 1);
    public static Achievement supportShadow  = new Achievement("support_shadow", false, "Unlock Alperen and Color Edit Mode", "Norvovia is completely free!\r Please support us to add new fighters and other fan stuff!", 2);
    public static Achievement supportApollo  = new Achievement("support_apollo", false, "Apollo Boss Support", "- Alperen and Color Edit mode unlocked.\r - 5 credits.", 3);
    public static Achievement supportDemonic = new Achievement("support_demonic", false, "Demonic Boss Support", "- Everything unlocked including the next downloadable fighter.\r - 5 credits.", 4);
    public static Achievement supportAngelic = new Achievement("support_angelic", false, "Angelic Boss Support", "- Everything unlocked including the next 2 downloadable fighters.\r - 5 credits.", 5);
    public static Achievement supportUltimate = new Achievement("support_ultimate", false, "Ultimate Unlocker", "- All features unlocked along with all future downloadable content.\r - 10 credits.", 10);
    /**
     * supported and mission are not listed in all, so findById never returns them and the totals
     * never count them.
     */
    public static Achievement supported = new Achievement("supported", false, "Test", "", 0);
    /** Not a product: passed to a purchase, it only asks whether the store can be reached. */
    public static Achievement mission = new Achievement("mission", false, "", "", 0);

    /**
     * Static initializers run in textual order, so this array must stay after the fields it lists.
     * Placed above them, it would hold nulls.
     */
    public static Achievement[] all          = {
            bossCedit, cedit, arcadeCredit, netThanks, supportShadow, supportApollo,
            supportDemonic, supportAngelic, supportUltimate,
            unlockDuke, unlockNagashapa, unlockJaman, unlockRungard, unlockAlp, unlockMirei
    };
}
