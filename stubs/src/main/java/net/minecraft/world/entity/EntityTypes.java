// Stand-in for Minecraft's EntityTypes (the game is not available here): the vanilla entity types the mod names, registered under minecraft:<name>.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;

public final class EntityTypes {
    /**
     * Every type here keeps the builder's default tracking range of 5 chunks, while the game sets
     * its own range for several types.
     */
    public static final EntityType<ItemEntity> ITEM = register("item", EntityType.Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<Player> PLAYER = register("player", EntityType.Builder.<Player>of(null, MobCategory.MISC).eyeHeight(1.62F));
    public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand", EntityType.Builder.<ArmorStand>of(ArmorStand::new, MobCategory.MISC).sized(0.5F, 1.975F));
    public static final EntityType<Bat> BAT = register("bat", EntityType.Builder.<Bat>of(Bat::new, MobCategory.AMBIENT).sized(0.5F, 0.9F));
    public static final EntityType<Blaze> BLAZE = register("blaze", EntityType.Builder.<Blaze>of(Blaze::new, MobCategory.MONSTER).fireImmune());
    public static final EntityType<Creeper> CREEPER = register("creeper", EntityType.Builder.<Creeper>of(Creeper::new, MobCategory.MONSTER).sized(0.6F, 1.7F));
    public static final EntityType<Ghast> GHAST = register("ghast", EntityType.Builder.<Ghast>of(Ghast::new, MobCategory.MONSTER).sized(4.0F, 4.0F).fireImmune());
    public static final EntityType<Phantom> PHANTOM = register("phantom", EntityType.Builder.<Phantom>of(Phantom::new, MobCategory.MONSTER).sized(0.9F, 0.5F));
    public static final EntityType<Vex> VEX = register("vex", EntityType.Builder.<Vex>of(Vex::new, MobCategory.MONSTER).sized(0.4F, 0.8F).fireImmune());
    public static final EntityType<?> ALLAY = plain("allay", MobCategory.CREATURE);
    public static final EntityType<?> ARMADILLO = plain("armadillo", MobCategory.CREATURE);
    public static final EntityType<?> AXOLOTL = plain("axolotl", MobCategory.WATER_CREATURE);
    public static final EntityType<?> BEE = plain("bee", MobCategory.CREATURE);
    public static final EntityType<?> CAT = plain("cat", MobCategory.CREATURE);
    public static final EntityType<?> COD = plain("cod", MobCategory.WATER_CREATURE);
    public static final EntityType<?> DOLPHIN = plain("dolphin", MobCategory.WATER_CREATURE);
    public static final EntityType<?> DONKEY = plain("donkey", MobCategory.CREATURE);
    public static final EntityType<?> ENDERMITE = plain("endermite", MobCategory.MONSTER);
    public static final EntityType<?> EVOKER = plain("evoker", MobCategory.MONSTER);
    public static final EntityType<?> GLOW_SQUID = plain("glow_squid", MobCategory.WATER_CREATURE);
    public static final EntityType<?> HORSE = plain("horse", MobCategory.CREATURE);
    public static final EntityType<?> ILLUSIONER = plain("illusioner", MobCategory.MONSTER);
    public static final EntityType<?> IRON_GOLEM = plain("iron_golem", MobCategory.MISC);
    public static final EntityType<?> MULE = plain("mule", MobCategory.CREATURE);
    public static final EntityType<?> NAUTILUS = plain("nautilus", MobCategory.WATER_CREATURE);
    public static final EntityType<?> PARROT = plain("parrot", MobCategory.CREATURE);
    public static final EntityType<?> PIGLIN = plain("piglin", MobCategory.MONSTER);
    public static final EntityType<?> PIGLIN_BRUTE = plain("piglin_brute", MobCategory.MONSTER);
    public static final EntityType<?> PILLAGER = plain("pillager", MobCategory.MONSTER);
    public static final EntityType<?> PUFFERFISH = plain("pufferfish", MobCategory.WATER_CREATURE);
    public static final EntityType<Ravager> RAVAGER = register("ravager", EntityType.Builder.<Ravager>of(Ravager::new, MobCategory.MONSTER).sized(1.95F, 2.2F));
    public static final EntityType<?> SALMON = plain("salmon", MobCategory.WATER_CREATURE);
    public static final EntityType<?> SILVERFISH = plain("silverfish", MobCategory.MONSTER);
    public static final EntityType<?> SNOW_GOLEM = plain("snow_golem", MobCategory.MISC);
    public static final EntityType<?> SQUID = plain("squid", MobCategory.WATER_CREATURE);
    public static final EntityType<?> TADPOLE = plain("tadpole", MobCategory.CREATURE);
    public static final EntityType<?> TROPICAL_FISH = plain("tropical_fish", MobCategory.WATER_CREATURE);
    public static final EntityType<Villager> VILLAGER = register("villager", EntityType.Builder.<Villager>of(Villager::new, MobCategory.MISC).sized(0.6F, 1.95F));
    public static final EntityType<?> VINDICATOR = plain("vindicator", MobCategory.MONSTER);
    public static final EntityType<?> WANDERING_TRADER = plain("wandering_trader", MobCategory.CREATURE);
    public static final EntityType<Witch> WITCH = register("witch", EntityType.Builder.<Witch>of(Witch::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<Wolf> WOLF = register("wolf", EntityType.Builder.<Wolf>of(Wolf::new, MobCategory.CREATURE).sized(0.6F, 0.85F));
    public static final EntityType<?> ZOMBIE_NAUTILUS = plain("zombie_nautilus", MobCategory.MONSTER);

    private EntityTypes() {}

    /** A type the stand-in has no entity class for: it is named and compared, never built. */
    private static EntityType<?> plain(String name, MobCategory category) {
        // Plain types keep the builder's 0.6 by 1.8 size and their create gives null, while in the
        // game each of these types has its own size and builds its entity.
        return register(name, EntityType.Builder.of(null, category));
    }

    private static <T extends Entity> EntityType<T> register(String name, EntityType.Builder<T> builder) {
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, key, builder.build(key));
    }
}
