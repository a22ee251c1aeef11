package studios.crown.allinone.api.moderation;

/** Kinds of punishment. */
public enum PunishmentType {

    /** Permanent ban. */
    BAN(true, false, false),

    /** Temporary ban. */
    TEMPBAN(true, false, true),

    /** Permanent mute. */
    MUTE(false, true, false),

    /** Temporary mute. */
    TEMPMUTE(false, true, true),

    /** Immediate disconnect. */
    KICK(false, false, false),

    /** A logged warning. */
    WARN(false, false, false);

    /**
     * Each constant sets all three flags. No constant sets both ban and mute, so family picks at
     * most one.
     */
    private final boolean ban;
    private final boolean mute;
    private final boolean temporary;

    PunishmentType(boolean ban, boolean mute, boolean temporary) {
        this.ban = ban;
        this.mute = mute;
        this.temporary = temporary;
    }

    public boolean isBan() {
        return ban;
    }

    public boolean isMute() {
        return mute;
    }

    public boolean isTemporary() {
        return temporary;
    }

    /** Whether this kind restricts anything while active. */
    public boolean isOngoing() {
        // KICK and WARN are neither ban nor mute, so Punishment.isActiveAt is always false for
        // them.
        return ban || mute;
    }

    /** The permanent member of this type's family; other types return themselves. */
    public PunishmentType family() {
        // Maps TEMPBAN to BAN and TEMPMUTE to MUTE, so both forms of a ban or mute compare equal
        // after this call.
        if (ban) return BAN;
        if (mute) return MUTE;
        return this;
    }
}
