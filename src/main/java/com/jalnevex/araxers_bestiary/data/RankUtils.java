/*
 * Manages letter ranks ordered E through X by list position: lookup, comparison, one-step
 * promotion, and randomized rank rolls whose chances come from Config weights and multipliers.
 * tryIncreaseRank is the central path. Unranked input gets a weighted draw built by
 * calculateRankProbabilities. Ranked input gets a single chance roll that advances one step
 * through getNextRank. Either chance can be scaled for entities that isBossEntity accepts.
 * Promotion stops at S, so no method here moves a lower rank into X. isBossEntity and isBossType
 * each run an ordered cascade of checks that stops at the first match.
 */
package com.jalnevex.araxers_bestiary.data;

import com.jalnevex.araxers_bestiary.config.Config;
import com.mojang.logging.LogUtils;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

public class RankUtils {
    /**
     * Position is rank order: index 0 is the lowest rank E and index 6 is X; getRankIndex and
     * every comparison rely on this order.
     */
    public static final List<String> RANKS = Arrays.asList("E", "D", "C", "B", "A", "S", "X");
    public static final String NO_RANK = "";
    public static final String DEFAULT_RANK = NO_RANK;

    /**
     * Returns -1 for anything not in RANKS, including null; callers treat -1 as below E.
     */
    public static int getRankIndex(String rank) {
        return RANKS.indexOf(rank);
    }

    /**
     * Accepts the seven ranks and NO_RANK; rank must be non-null because equals is called on it
     * when the list lookup fails.
     */
    public static boolean isValidRank(String rank) {
        return RANKS.contains(rank) || rank.equals(NO_RANK);
    }

    /**
     * Promotion moves one index up: "C" (2) becomes "B" (3), and "A" becomes "S".
     */
    public static String getNextRank(String currentRank) {
        int currentIndex = getRankIndex(currentRank);
        
        // Null, NO_RANK and unrecognised strings all start at the lowest rank E; the null check
        // can follow getRankIndex because indexOf tolerates null.
        if (currentRank == null || currentRank.equals(NO_RANK) || currentIndex == -1) {
            return RANKS.get(0);
        }
        
        // Normal progression stops at S; X is never reached this way
        int maxNormalIndex = getRankIndex("S");
        // S stays S and X stays X, so repeated calls settle at S and never step into X.
        if (currentIndex >= maxNormalIndex) {
            return currentRank;
        }
        
        return RANKS.get(currentIndex + 1);
    }

    /**
     * Orders by list index, so a positive result means rank1 is higher; unrecognised ranks get -1
     * and sort below E, e.g. compareRanks("A", "Z") compares 4 with -1 and returns 1.
     */
    public static int compareRanks(String rank1, String rank2) {
        int index1 = getRankIndex(rank1);
        int index2 = getRankIndex(rank2);
        
        if (index1 == -1) index1 = -1;
        if (index2 == -1) index2 = -1;
        
        return Integer.compare(index1, index2);
    }
    
    /**
     * NO_RANK fails every threshold outright; otherwise "B" against "C" compares 3 with 2 and
     * passes, and an equal rank passes too. rank must be non-null.
     */
    public static boolean meetsRankThreshold(String rank, String thresholdRank) {
        if (rank.equals(NO_RANK)) {
            return false;
        }
        
        return compareRanks(rank, thresholdRank) >= 0;
    }
    
    
    private static double[] calculateRankProbabilities() {
        return calculateRankProbabilities(false);
    }
    
    /**
     * Returns cumulative upper bounds, not per-rank shares, for one uniform roll in
     * tryIncreaseRank; X never gets a weight.
     */
    private static double[] calculateRankProbabilities(boolean isPartiallyDiscovered) {
        int sWeight = Config.rankSWeight;
        int aWeight = Config.rankAWeight;
        int bWeight = Config.rankBWeight;
        int cWeight = Config.rankCWeight;
        int dWeight = Config.rankDWeight;
        int eWeight = Config.rankEWeight;
        
        // Partial discovery halves E's weight with a floor of 1, e.g. 50 becomes 25 and 3 becomes
        // 1; a weight of 0 or below is raised to 1.
        if (isPartiallyDiscovered) {
            if (eWeight > 1) {
                eWeight = Math.max(1, eWeight / 2);
            } else {
                eWeight = 1;
            }
        }
        
        int totalWeight = sWeight + aWeight + bWeight + cWeight + dWeight + eWeight;
        
        // When the weights sum to zero, built-in weights are used, and the partial variant keeps E
        // at half (25 of 75), matching the halving above.
        if (totalWeight == 0) {
            sWeight = 1;
            aWeight = 4;
            bWeight = 10;
            cWeight = 15;
            dWeight = 20;
            if (isPartiallyDiscovered) {
                eWeight = 25;
                totalWeight = 75;
            } else {
                eWeight = 50;
                totalWeight = 100;
            }
        }
        
        // Cumulative thresholds, ordered S, A, B, C, D, E
        double[] cumulativeProbabilities = new double[6];
        // With the non-partial fallback weights the bounds are 0.01, 0.05, 0.15, 0.30 and 0.50 for
        // S through D.
        cumulativeProbabilities[0] = (double) sWeight / totalWeight;
        cumulativeProbabilities[1] = cumulativeProbabilities[0] + (double) aWeight / totalWeight;
        cumulativeProbabilities[2] = cumulativeProbabilities[1] + (double) bWeight / totalWeight;
        cumulativeProbabilities[3] = cumulativeProbabilities[2] + (double) cWeight / totalWeight;
        cumulativeProbabilities[4] = cumulativeProbabilities[3] + (double) dWeight / totalWeight;
        // E's bound is fixed at 1.0 rather than summed, so floating-point rounding leaves no gap
        // above D and E takes whatever share remains.
        cumulativeProbabilities[5] = 1.0;
        
        String logPrefix = isPartiallyDiscovered ? "Partially discovered entity rank probabilities" : "Rank probabilities";
        LogUtils.getLogger().debug("{} calculated - S: {}, A: {}, B: {}, C: {}, D: {}, E: {}, Total: {}", 
                logPrefix, sWeight, aWeight, bWeight, cWeight, dWeight, eWeight, totalWeight);
        LogUtils.getLogger().debug("{} cumulative - S: {}, A: {}, B: {}, C: {}, D: {}, E: {}", 
                logPrefix, cumulativeProbabilities[0], cumulativeProbabilities[1], cumulativeProbabilities[2], 
                cumulativeProbabilities[3], cumulativeProbabilities[4], cumulativeProbabilities[5]);
        
        return cumulativeProbabilities;
    }

    
    /**
     * Returns either the unchanged rank or a new one; currentRank must be non-null, since equals
     * is called on it with no null handling.
     */
    public static String tryIncreaseRank(String currentRank, double baseChance, net.minecraft.world.entity.Entity entity, boolean isPartiallyDiscovered, boolean rollAssignedRank) {
        int maxNormalIndex = getRankIndex("S");
        
        // S and X return before any roll, so no random numbers are consumed for them.
        if (getRankIndex(currentRank) >= maxNormalIndex) {
            return currentRank;
        }
        
        double adjustedChance = baseChance;
        
        
        // Difficulty multipliers apply only to ranked input and are chosen by the current rank,
        // e.g. base 0.2 at D with a multiplier of 0.5 gives 0.1; E keeps the base chance.
        if (Config.enableProgressiveRankDifficulty && !currentRank.equals(NO_RANK)) {
            switch (currentRank) {
                case "E":
                    
                    break;
                case "D":
                    adjustedChance *= Config.rankDDifficultyMultiplier;
                    break;
                case "C":
                    adjustedChance *= Config.rankCDifficultyMultiplier;
                    break;
                case "B":
                    adjustedChance *= Config.rankBDifficultyMultiplier;
                    break;
                case "A":
                    adjustedChance *= Config.rankADifficultyMultiplier;
                    break;
                case "S":
                    adjustedChance *= Config.rankSDifficultyMultiplier;
                    break;
            }
        }
        
        
        // The boss multiplier stacks on any difficulty multiplier and also applies to unranked
        // input; continuing the example, a boss multiplier of 2 brings 0.1 back to 0.2.
        if (entity != null && isBossEntity(entity)) {
            double beforeBossMultiplier = adjustedChance;
            adjustedChance *= Config.bossRankMultiplier;
            LogUtils.getLogger().debug("Boss multiplier applied - Before: {}, After: {}, Multiplier: {}", 
                    beforeBossMultiplier, adjustedChance, Config.bossRankMultiplier);
        }
        
        LogUtils.getLogger().debug("Final adjusted chance: {} (Base chance: {})", adjustedChance, baseChance);
        
        
        // Unranked input draws a rank from the weighted table instead of stepping up from E, so
        // the first rank can be anything from E to S.
        if (currentRank.equals(NO_RANK)) {
            double[] probabilities = calculateRankProbabilities(isPartiallyDiscovered);
            double rankRoll = ThreadLocalRandom.current().nextDouble();
            
            String assignedRank;
            // nextDouble lies in [0, 1) and the first bound above the roll wins; with the fallback
            // weights a roll of 0.12 passes 0.05 but falls under 0.15 and yields B.
            if (rankRoll < probabilities[0]) {
                assignedRank = "S";
            } else if (rankRoll < probabilities[1]) {
                assignedRank = "A";
            } else if (rankRoll < probabilities[2]) {
                assignedRank = "B";
            } else if (rankRoll < probabilities[3]) {
                assignedRank = "C";
            } else if (rankRoll < probabilities[4]) {
                assignedRank = "D";
            } else {
                assignedRank = "E";
            }
            
            String logPrefix = isPartiallyDiscovered ? "Partially discovered entity" : "First discovery";
            LogUtils.getLogger().debug("{} rank assignment - RankRoll: {}, Assigned Rank: {}", 
                    logPrefix, rankRoll, assignedRank);
            
            // With rollAssignedRank, a second independent roll against adjustedChance decides
            // whether the drawn rank is kept, and failure leaves NO_RANK. Without it, the drawn
            // rank is always returned and adjustedChance is ignored.
            if (rollAssignedRank) {
                if (ThreadLocalRandom.current().nextDouble() < adjustedChance) {
                    return assignedRank;
                }
                return currentRank;
            } else {
                return assignedRank;
            }
        }
        
        // Ranked input makes one roll; a chance of 1 or more always succeeds and 0 or less never
        // does. Success moves exactly one step via getNextRank, and an unrecognised rank string
        // that reaches this point becomes E.
        if (ThreadLocalRandom.current().nextDouble() < adjustedChance) {
            return getNextRank(currentRank);
        }
        
        return currentRank;
    }

    
    /**
     * Keeps boss scaling for the given entity but treats unranked input as a full, unconditional
     * draw.
     */
    public static String tryIncreaseRank(String currentRank, double baseChance, net.minecraft.world.entity.Entity entity) {
        return tryIncreaseRank(currentRank, baseChance, entity, false, false);
    }
    
    
    /**
     * No entity means no boss multiplier.
     */
    public static String tryIncreaseRank(String currentRank, double baseChance) {
        return tryIncreaseRank(currentRank, baseChance, null, false, false);
    }
    
    
    /**
     * Runs the cheap checks first and stops at the first positive; later steps loosen from
     * concrete classes to reflective probes and finally to name matching.
     */
    public static boolean isBossEntity(net.minecraft.world.entity.Entity entity) {
        if (entity == null) {
            return false;
        }
        
        
        // Four boss classes are matched directly, and their subclasses match too because
        // instanceof is used.
        if (entity instanceof net.minecraft.world.entity.boss.enderdragon.EnderDragon ||
            entity instanceof net.minecraft.world.entity.boss.wither.WitherBoss ||
            entity instanceof net.minecraft.world.entity.monster.ElderGuardian ||
            entity instanceof net.minecraft.world.entity.monster.warden.Warden) {
            return true;
        }
        
        
        


        
        try {
            // The interface is looked up by name, so a missing class only skips this step.
            Class<?> bossIntf = Class.forName("net.minecraft.world.entity.boss.Boss");
            if (bossIntf.isAssignableFrom(entity.getClass())) {
                
                try {
                    java.lang.reflect.Method m = entity.getClass().getMethod("getBossEvent");
                    // A class implementing the interface counts as a boss unless getBossEvent
                    // returns null; if the call throws or the method is absent, the entity is
                    // still treated as a boss.
                    Object ev = m.invoke(entity);
                    if (ev != null) return true;
                } catch (Throwable ignored) {
                    
                    return true;
                }
            }
        } catch (ClassNotFoundException ignored) {
            
        }

        
        try {
            // Probes any class for a public getBossEvent, inherited ones included, and needs a
            // non-null result; a call that throws counts as no result.
            java.lang.reflect.Method m = entity.getClass().getMethod("getBossEvent");
            if (m != null) {
                Object ev = null;
                try { ev = m.invoke(entity); } catch (Throwable ignored) {}
                if (ev != null) return true;
            }
        } catch (NoSuchMethodException ignored) {
            
        } catch (Throwable ignored) {}

        
        try {
            java.lang.reflect.Method m = null;
            // The same probe runs for these alternative getter names, in order, until one returns
            // non-null.
            String[] names = {"getBossBar", "getBossInfo", "getBossOverlay"};
            for (String n : names) {
                try {
                    m = entity.getClass().getMethod(n);
                    if (m != null) {
                        Object ev = null;
                        try { ev = m.invoke(entity); } catch (Throwable ignored) {}
                        if (ev != null) return true;
                    }
                } catch (NoSuchMethodException ignored) { }
            }
        } catch (Throwable ignored) {}

        
        try {
            String[] fields = {"bossEvent", "bossInfo", "bossBar"};
            Class<?> cls = entity.getClass();
            // getFields sees public fields, inherited ones included, while the second loop sees
            // only fields declared on the runtime class itself and forces access; names match
            // case-insensitively and the value must be non-null.
            for (java.lang.reflect.Field f : cls.getFields()) {
                String fn = f.getName();
                for (String name : fields) {
                    if (fn.equalsIgnoreCase(name)) {
                        try {
                            Object v = f.get(entity);
                            if (v != null) return true;
                        } catch (Throwable ignored) {}
                    }
                }
            }
            
            for (java.lang.reflect.Field f : cls.getDeclaredFields()) {
                String fn = f.getName();
                for (String name : fields) {
                    if (fn.equalsIgnoreCase(name)) {
                        try {
                            f.setAccessible(true);
                            Object v = f.get(entity);
                            if (v != null) return true;
                        } catch (Throwable ignored) {}
                    }
                }
            }
        } catch (Throwable ignored) {}

        
        // Only interfaces the runtime class declares directly are examined, not those of its
        // superclasses.
        for (Class<?> iface : entity.getClass().getInterfaces()) {
            String n = iface.getName().toLowerCase();
            if (n.endsWith(".boss") || n.contains("bossdisplay") || n.contains("bossbar") || n.contains("bossinfo") ||
                    n.endsWith("ibossdisplaydata") || n.contains("bossbarprovider") || n.contains("bossinfoprovider") || n.endsWith("boss")) {
                return true;
            }
        }

        
        // Matching ignores case, so a class named EliteBossZombie counts as a boss.
        String className = entity.getClass().getSimpleName().toLowerCase();
        if (className.contains("boss")) {
            return true;
        }
        
        
        net.minecraft.world.entity.EntityType<?> type = entity.m_6095_();
        String id = net.minecraft.world.entity.EntityType.m_20613_(type).m_135815_();
        // The last check uses a string derived from the entity's type, matched as it is, without
        // lowercasing.
        if (id.contains("boss")) {
            return true;
        }
        
        return false;
    }

    /**
     * Works without an instance, so unlike isBossEntity it cannot test returned or field values
     * and treats the mere presence of a boss-like method, field or name as enough.
     */
    public static boolean isBossType(net.minecraft.world.entity.EntityType<?> type) {
        if (type == null) return false;

        
        // Four specific type constants are compared by identity first.
        if (type == net.minecraft.world.entity.EntityType.f_20565_ ||
            type == net.minecraft.world.entity.EntityType.f_20496_ ||
            type == net.minecraft.world.entity.EntityType.f_20563_ ||
            type == net.minecraft.world.entity.EntityType.f_217015_) {
            return true;
        }

        
        try {
            // Every reflective step below runs on this class, and the whole block is guarded, so
            // any failure skips straight to the id check.
            Class<?> base = type.m_142225_();
            if (base != null) {
                
                try {
                    Class<?> bossIntf = Class.forName("net.minecraft.world.entity.boss.Boss");
                    if (bossIntf.isAssignableFrom(base)) return true;
                } catch (ClassNotFoundException ignored) {}

                
                try {
                    java.lang.reflect.Method m = base.getMethod("getBossEvent");
                    // getMethod throws when the method is absent, so reaching this test means the
                    // method exists, and that alone returns true.
                    if (m != null) return true;
                } catch (NoSuchMethodException ignored) {
                } catch (Throwable ignored) {}

                
                try {
                    String[] names = {"getBossBar", "getBossInfo", "getBossOverlay"};
                    for (String n : names) {
                        try {
                            java.lang.reflect.Method mm = base.getMethod(n);
                            if (mm != null) {
                                Class<?> rt = mm.getReturnType();
                                String rtName = rt != null ? rt.getSimpleName().toLowerCase() : "";
                                if (rtName.contains("boss")) return true;
                                
                                // Every probed name contains "boss", so finding any of these
                                // methods is enough whatever its return type.
                                if (n.toLowerCase().contains("boss")) return true;
                            }
                        } catch (NoSuchMethodException ignored) {}
                    }
                } catch (Throwable ignored) {}

                
                try {
                    // Checks declared fields of this class only; a match on either the field name
                    // or the simple name of its type is enough.
                    for (java.lang.reflect.Field f : base.getDeclaredFields()) {
                        String fn = f.getName().toLowerCase();
                        if (fn.equals("bossevent") || fn.equals("bossinfo") || fn.equals("bossbar")) return true;
                        Class<?> ft = f.getType();
                        if (ft != null) {
                            String tn = ft.getSimpleName().toLowerCase();
                            if (tn.contains("bossevent") || tn.contains("bossinfo") || tn.contains("bossbar")) return true;
                        }
                    }
                } catch (Throwable ignored) {}

                
                for (Class<?> iface : base.getInterfaces()) {
                    String n = iface.getName().toLowerCase();
                    if (n.endsWith(".boss") || n.contains("bossdisplay") || n.contains("bossbar") || n.contains("bossinfo") ||
                            n.endsWith("ibossdisplaydata") || n.contains("bossbarprovider") || n.contains("bossinfoprovider") || n.endsWith("boss")) {
                        return true;
                    }
                }

                
                String cn = base.getSimpleName().toLowerCase();
                if (cn.contains("boss")) return true;
            }
        } catch (Throwable ignored) {}

        
        try {
            // A null key gives false; otherwise the id string is checked for "boss", as in
            // isBossEntity.
            net.minecraft.resources.ResourceLocation key = net.minecraft.world.entity.EntityType.m_20613_(type);
            if (key == null) return false;
            String id = key.m_135815_();
            if (id.contains("boss")) return true;
        } catch (Throwable ignored) {}
        return false;
    }
}
