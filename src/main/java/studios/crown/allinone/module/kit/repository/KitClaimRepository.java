/*
 * Reads and writes the kit_claims table, which holds one row per player uuid and kit id with the
 * last claim time in milliseconds and a claim count. findAll returns all of one player's rows
 * keyed by kit id. save writes a single row with an upsert statement that the Dialect builds once
 * in the constructor. Both methods use the caller's Connection and close only their own statements
 * and result sets.
 */
package studios.crown.allinone.module.kit.repository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import studios.crown.allinone.api.storage.Dialect;
import studios.crown.allinone.module.kit.model.KitClaim;

/** SQL access to kit claim history. */
public final class KitClaimRepository {

  private static final String TABLE = "kit_claims";

  private static final String SELECT =
      "SELECT kit_id, last_claim, claim_count FROM " + TABLE + " WHERE uuid = ?";

  private final String upsertSql;

  public KitClaimRepository(Dialect dialect) {
    // save binds parameters 1 to 4 as uuid, kit_id, last_claim, claim_count, so the generated
    // statement must place its placeholders as key columns first and value columns second.
    this.upsertSql =
        dialect.upsert(
            TABLE, List.of("uuid", "kit_id"), List.of("last_claim", "claim_count"));
  }

  public Map<String, KitClaim> findAll(Connection connection, UUID playerId) throws SQLException {
    Map<String, KitClaim> claims = new LinkedHashMap<>();
    try (PreparedStatement ps = connection.prepareStatement(SELECT)) {
      ps.setString(1, playerId.toString());
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          String kitId = rs.getString("kit_id");
          // Kit ids come back exactly as stored; the service always saves them lower-cased.
          claims.put(kitId, new KitClaim(rs.getLong("last_claim"), rs.getInt("claim_count")));
        }
      }
    }
    return claims;
  }

  public void save(Connection connection, UUID playerId, String kitId, KitClaim claim)
      throws SQLException {
    try (PreparedStatement ps = connection.prepareStatement(upsertSql)) {
      ps.setString(1, playerId.toString());
      ps.setString(2, kitId);
      ps.setLong(3, claim.lastClaimMillis());
      ps.setInt(4, claim.count());
      ps.executeUpdate();
    }
  }
}
