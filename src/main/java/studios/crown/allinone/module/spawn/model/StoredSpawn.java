package studios.crown.allinone.module.spawn.model;

/** A named spawn point, persisted so it survives a restart. */
public record StoredSpawn(
        String key,
        String worldName,
        double x,
        double y,
        double z,
        float yaw,
        float pitch,
        long updatedAt) {
}
