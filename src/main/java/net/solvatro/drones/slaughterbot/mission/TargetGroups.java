package net.solvatro.drones.slaughterbot.mission;

import java.util.Set;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;

/**
 * Who (and what) an autonomous strike may engage, as a four bit mask.
 *
 * <p>PEOPLE is villagers, wandering traders, iron and snow golems and piglins. MONSTERS is every
 * {@link Enemy}. ANIMALS is every other mob. PLAYERS is players.
 */
public final class TargetGroups {
    /**
     * Bit i matches NAMES[i] and WHO[i]. COUNT is the number of groups, not a bit. ALL_MOBS leaves
     * out PLAYERS.
     */
    public static final int
            PEOPLE = 1 << 0,
            MONSTERS = 1 << 1,
            ANIMALS = 1 << 2,
            PLAYERS = 1 << 3,
            COUNT = 4,
            ALL_MOBS = PEOPLE | MONSTERS | ANIMALS;

    /** Default groups for an area strike. */
    public static final int AREA_DEFAULT = MONSTERS;

    /** Default groups for a structure strike. */
    public static final int STRUCTURE_DEFAULT = PEOPLE | MONSTERS;

    /** Indexed by bit number. */
    public static final String[] NAMES = {"PEOPLE", "MONSTERS", "ANIMALS", "PLAYERS"};

    /** Two description lines per group, indexed like {@link #NAMES}. */
    public static final String[][] WHO = {
        {"VILLAGERS, WANDERING TRADERS,", "IRON AND SNOW GOLEMS, PIGLINS"},
        {"EVERY HOSTILE MOB - ZOMBIES, SKELETONS,", "RAIDERS, WITCHES, PIGLIN BRUTES..."},
        {"FARM ANIMALS AND WILDLIFE - NEVER", "CATS, WOLVES, HORSES OR ARMADILLOS"},
        {"OTHER PLAYERS - NEVER YOU, YOUR TEAM,", "OR PLAYERS IN CREATIVE"},
    };

    private static final Set<EntityType<?>> PEOPLE_TYPES =
            Set.of(EntityTypes.VILLAGER, EntityTypes.WANDERING_TRADER, EntityTypes.IRON_GOLEM, EntityTypes.SNOW_GOLEM, EntityTypes.PIGLIN);

    private TargetGroups() {
    }

    /** Classifies every living entity into exactly one group; anything not a player, person or
     * monster counts as an animal.
     */
    public static int of(LivingEntity e) {
        // Players are tested first, and listed people before Enemy, so a listed type that is also
        // an Enemy stays PEOPLE.
        if (e instanceof Player) return PLAYERS;
        EntityType<?> t = e.getType();
        if (PEOPLE_TYPES.contains(t)) return PEOPLE;
        if (e instanceof Enemy) return MONSTERS;
        return ANIMALS;
    }

    /**
     * Meant for a single bit. A mask gives its lowest bit, and 0 gives 32.
     */
    public static int index(int bit) {
        return Integer.numberOfTrailingZeros(bit);
    }

    /** The monster count of a census, or -1 if the census is too short. */
    public static int hostile(int[] census) {
        // A census holds one count per group, indexed by bit number.
        return census.length < COUNT ? -1 : census[index(MONSTERS)];
    }

    /** Total census count over the selected groups, ignoring negative entries. */
    public static int chosen(int[] census, int groups) {
        int n = 0;
        // Bits beyond COUNT or past the census end are ignored. PEOPLE | ANIMALS over {3, 5, 2, 1}
        // gives 3 + 2 = 5.
        for (int i = 0; i < Math.min(COUNT, census.length); i++) if ((groups & (1 << i)) != 0) n += Math.max(0, census[i]);
        return n;
    }
}
