package rtl.constant;

/**
 * The value of an SSA identifier: Bot while nothing reaches it, a known int, or Top when unknown.
 */
public class BotOrIntOrTop {
    private final boolean bot;
    private final IntOrTop value;

    private BotOrIntOrTop(boolean bot, IntOrTop value) {
        this.bot = bot;
        this.value = value;
    }

    public static BotOrIntOrTop buildBot() { return new BotOrIntOrTop(true, IntOrTop.buildTop()); }

    public static BotOrIntOrTop buildTop() { return new BotOrIntOrTop(false, IntOrTop.buildTop()); }

    public static BotOrIntOrTop buildInt(int val) { return new BotOrIntOrTop(false, IntOrTop.buildInt(val)); }

    public boolean isBot() { return bot; }

    public boolean isTop() { return !bot && value.isTop(); }

    public int getInt() { return value.getInt(); }

    /** Bot is neutral; the same int stays; anything else gives Top. */
    public BotOrIntOrTop join(BotOrIntOrTop other) {
        if (bot)
            return other;
        if (other.bot || equals(other))
            return this;
        return buildTop();
    }

    @Override public boolean equals(Object o) {
        if (!(o instanceof BotOrIntOrTop))
            return false;
        BotOrIntOrTop v = (BotOrIntOrTop) o;
        return bot == v.bot && value.equals(v.value);
    }

    @Override public int hashCode() { return bot ? -2 : value.hashCode(); }

    @Override public String toString() { return bot ? "Bot" : value.toString(); }
}
