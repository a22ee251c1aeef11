// Stand-in for the Bukkit API (org.bukkit.potion.PotionEffect); not the real library.
package org.bukkit.potion;

import java.util.Objects;

public class PotionEffect {

    public static final int INFINITE_DURATION = -1;

    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;
    private final boolean ambient;
    private final boolean particles;
    private final boolean icon;

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles,
                        boolean icon) {
        if (type == null) {
            throw new IllegalArgumentException("effect type cannot be null");
        }
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.particles = particles;
        this.icon = icon;
    }

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles) {
        this(type, duration, amplifier, ambient, particles, particles);
    }

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient) {
        this(type, duration, amplifier, ambient, true);
    }

    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        this(type, duration, amplifier, true);
    }

    public PotionEffect withType(PotionEffectType type) {
        return new PotionEffect(type, duration, amplifier, ambient, particles, icon);
    }

    public PotionEffect withDuration(int duration) {
        return new PotionEffect(type, duration, amplifier, ambient, particles, icon);
    }

    public PotionEffect withAmplifier(int amplifier) {
        return new PotionEffect(type, duration, amplifier, ambient, particles, icon);
    }

    public PotionEffect withAmbient(boolean ambient) {
        return new PotionEffect(type, duration, amplifier, ambient, particles, icon);
    }

    public PotionEffect withParticles(boolean particles) {
        return new PotionEffect(type, duration, amplifier, ambient, particles, icon);
    }

    public PotionEffect withIcon(boolean icon) {
        return new PotionEffect(type, duration, amplifier, ambient, particles, icon);
    }

    public PotionEffectType getType() {
        return type;
    }

    public int getDuration() {
        return duration;
    }

    public int getAmplifier() {
        return amplifier;
    }

    public boolean isAmbient() {
        return ambient;
    }

    public boolean hasParticles() {
        return particles;
    }

    public boolean hasIcon() {
        return icon;
    }

    public boolean isInfinite() {
        return duration == INFINITE_DURATION;
    }

    public boolean isShorterThan(PotionEffect other) {
        return !isInfinite() && (other.isInfinite() || duration < other.duration);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return obj instanceof PotionEffect that && type.equals(that.type) && duration == that.duration
                && amplifier == that.amplifier && ambient == that.ambient && particles == that.particles
                && icon == that.icon;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, duration, amplifier, ambient, particles, icon);
    }

    @Override
    public String toString() {
        return type.getKey() + (ambient ? ":(" : ":") + duration + "t-x" + amplifier + (ambient ? ")" : "");
    }
}
