/*
 * Registers client-side particle providers for six particle types and defines how each kind of
 * particle behaves. The register method binds every type to a factory that receives that type's
 * sprite set and builds a particle from a position and a velocity. Two of the types share the
 * Smoke class and are told apart by a dust flag. Every particle class extends a translucent base
 * class that keeps the sprite set. Each constructor draws its lifetime, size and roll from the
 * particle's random source, and each tick override first lets the superclass advance age and
 * motion, then reshapes size, alpha, roll or sprite from the new age.
 */
package net.solvatro.drones.client.particle;

import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.BlockPos;
import net.solvatro.drones.registry.ModParticles;

public final class DroneParticles {

    private DroneParticles() {}

    public static void register() {
        ParticleProviderRegistry r = ParticleProviderRegistry.getInstance();
        // Each outer lambda is given its type's sprite set once. The inner lambda it returns then
        // builds one new particle each time that type is spawned.
        r.register(ModParticles.SPARK, sprites -> (type, world, x, y, z, vx, vy, vz, rnd)
                -> new Spark(world, x, y, z, vx, vy, vz, sprites));
        r.register(ModParticles.CHIP, sprites -> (type, world, x, y, z, vx, vy, vz, rnd)
                -> new Chip(world, x, y, z, vx, vy, vz, sprites));
        r.register(ModParticles.SMOKE, sprites -> (type, world, x, y, z, vx, vy, vz, rnd)
                -> new Smoke(world, x, y, z, vx, vy, vz, sprites, false));
        r.register(ModParticles.DUST, sprites -> (type, world, x, y, z, vx, vy, vz, rnd)
                -> new Smoke(world, x, y, z, vx, vy, vz, sprites, true));
        r.register(ModParticles.FIREBALL, sprites -> (type, world, x, y, z, vx, vy, vz, rnd)
                -> new Fireball(world, x, y, z, vx, vy, vz, sprites));
        r.register(ModParticles.SPRAY, sprites -> (type, world, x, y, z, vx, vy, vz, rnd)
                -> new Spray(world, x, y, z, vx, vy, vz, sprites));
    }

    private abstract static class Base extends SingleQuadParticle {
        protected final SpriteSet sprites;

        Base(ClientLevel world, double x, double y, double z, double vx, double vy, double vz, SpriteSet sprites) {
            // Passing the first sprite means the quad already has a sprite before the subclass
            // constructor picks one with setSpriteFromAge or pickSprite.
            super(world, x, y, z, sprites.first());
            this.xd = vx;
            this.yd = vy;
            this.zd = vz;
            this.sprites = sprites;
        }

        @Override
        protected Layer getLayer() {
            return Layer.TRANSLUCENT;
        }

        /**
         * Chooses one random sprite and keeps it, so Chip and Spray never change their look. The
         * other particles call setSpriteFromAge on every tick, which animates them across the set.
         */
        protected void pickSprite(SpriteSet sprites) {
            this.setSprite(sprites.get(this.random));
        }
    }

    /**
     * Small full-brightness spark that shrinks and fades out.
     */
    static final class Spark extends Base {
        private final float startScale;

        Spark(ClientLevel world, double x, double y, double z, double vx, double vy, double vz, SpriteSet sprites) {
            super(world, x, y, z, vx, vy, vz, sprites);
            // Lifetime falls between 6 and 15 ticks, and size between 0.035 and 0.075.
            this.lifetime = 6 + this.random.nextInt(10);
            this.gravity = 0.9f;
            this.friction = 0.92f;
            this.startScale = this.quadSize = 0.035f + this.random.nextFloat() * 0.04f;
            this.setSpriteFromAge(sprites);
        }

        @Override
        public void tick() {
            super.tick();
            float life = (float) this.age / (float) this.lifetime;
            // With a lifetime of 10 at age 5, life is 0.5, so the size drops to 0.7 of its start
            // and alpha to 0.75. At the end of its life the size is 0.4 of its start and alpha is
            // 0.
            this.quadSize = this.startScale * (1f - life * 0.6f);
            this.alpha = 1f - life * life;
            this.setSpriteFromAge(this.sprites);
        }

        @Override
        protected int getLightCoords(float tint) {
            // Returns fixed full-bright light coordinates, so the spark ignores the world light
            // around it.
            return 15728880;
        }
    }

    /** Small debris that spins while airborne and fades over its last ticks. */
    static final class Chip extends Base {
        private final float spin;

        Chip(ClientLevel world, double x, double y, double z, double vx, double vy, double vz, SpriteSet sprites) {
            super(world, x, y, z, vx, vy, vz, sprites);
            this.lifetime = 50 + this.random.nextInt(50);
            this.gravity = 1.1f;
            this.friction = 0.96f;
            this.quadSize = 0.05f + this.random.nextFloat() * 0.06f;
            this.spin = (this.random.nextFloat() - 0.5f) * 0.9f;
            this.roll = this.oRoll = this.random.nextFloat() * (float) (Math.PI * 2);
            this.pickSprite(sprites);
        }

        @Override
        public void tick() {
            // Saving the old roll before the superclass moves the particle lets rendering
            // interpolate between the previous and the new angle.
            this.oRoll = this.roll;
            super.tick();
            // The chip spins only while airborne, so once it lands it lies still.
            if (!this.onGround) {
                this.roll += this.spin;
            }
            // Fades over the last 15 ticks. For example, with a lifetime of 60 at age 50, alpha is
            // 10/15, about 0.67, and it reaches 0 at the end of the lifetime.
            if (this.age > this.lifetime - 15) {
                this.alpha = (this.lifetime - this.age) / 15f;
            }
        }
    }

    /** Grey/dust puff that expands and fades — negative gravity lets smoke rise. */
    static final class Smoke extends Base {
        private final float startScale;
        private final float growth;

        Smoke(ClientLevel world, double x, double y, double z, double vx, double vy, double vz, SpriteSet sprites,
              boolean dust) {
            super(world, x, y, z, vx, vy, vz, sprites);
            // Dust lives 18 to 29 ticks and smoke lives 40 to 79 ticks.
            this.lifetime = dust ? 18 + this.random.nextInt(12) : 40 + this.random.nextInt(40);
            // Negative gravity makes smoke rise, while the small positive value makes dust settle
            // slowly.
            this.gravity = dust ? 0.02f : -0.06f;
            this.friction = 0.9f;
            this.hasPhysics = true;
            this.startScale = this.quadSize = (dust ? 0.12f : 0.2f) + this.random.nextFloat() * 0.12f;
            this.growth = dust ? 1.6f : 2.6f;
            if (dust) {
                this.setColor(0.72f, 0.62f, 0.5f);
            } else {
                float g = 0.85f + this.random.nextFloat() * 0.15f;
                this.setColor(g, g, g);
            }
            this.roll = this.oRoll = this.random.nextFloat() * (float) (Math.PI * 2);
            this.setSpriteFromAge(sprites);
        }

        @Override
        public void tick() {
            super.tick();
            float life = (float) this.age / (float) this.lifetime;
            // A smoke puff that starts at 0.25 has grown to 0.575 halfway through its life, with
            // alpha at 0.5. Dust grows less, by a factor of 1.6 instead of 2.6.
            this.quadSize = this.startScale * (1f + life * this.growth);
            this.alpha = 1f - life;
            this.setSpriteFromAge(this.sprites);
        }
    }

    /** Large ball, full-bright for most of its life, that grows and fades. */
    static final class Fireball extends Base {
        private final float startScale;

        Fireball(ClientLevel world, double x, double y, double z, double vx, double vy, double vz, SpriteSet sprites) {
            super(world, x, y, z, vx, vy, vz, sprites);
            this.lifetime = 12 + this.random.nextInt(8);
            this.gravity = -0.04f;
            this.friction = 0.82f;
            this.hasPhysics = false;
            this.startScale = this.quadSize = 0.45f + this.random.nextFloat() * 0.35f;
            this.roll = this.oRoll = this.random.nextFloat() * (float) (Math.PI * 2);
            this.setSpriteFromAge(sprites);
        }

        @Override
        public void tick() {
            super.tick();
            float life = (float) this.age / (float) this.lifetime;
            this.quadSize = this.startScale * (1f + life * 0.9f);
            // Stays opaque for the first 70% of its life, then fades linearly. For example, with a
            // lifetime of 15 at age 12, life is 0.8 and alpha is about 0.67.
            this.alpha = life < 0.7f ? 1f : 1f - (life - 0.7f) / 0.3f;
            this.setSpriteFromAge(this.sprites);
        }

        @Override
        protected int getLightCoords(float tint) {
            float life = (float) this.age / (float) this.lifetime;
            // Full-bright for the first 60% of its life, after which it takes the world light at
            // its position.
            return life < 0.6f ? 15728880 : super.getLightCoords(tint);
        }
    }

    /** Droplet that falls and is removed on landing or when falling into a fluid source. */
    static final class Spray extends Base {
        Spray(ClientLevel world, double x, double y, double z, double vx, double vy, double vz, SpriteSet sprites) {
            super(world, x, y, z, vx, vy, vz, sprites);
            this.lifetime = 14 + this.random.nextInt(10);
            this.gravity = 1.0f;
            this.friction = 0.95f;
            this.quadSize = 0.06f + this.random.nextFloat() * 0.06f;
            this.pickSprite(sprites);
        }

        @Override
        public void tick() {
            super.tick();
            // The check runs after the superclass has moved the droplet, so it sees the current
            // position. A downward-moving droplet inside a fluid source block is removed just as
            // one that has landed.
            if (this.onGround || (this.level.getFluidState(BlockPos.containing(this.x, this.y, this.z)).isSource()
                    && this.yd < 0.0)) {
                this.remove();
            }
            // Because of the 0.6 factor, alpha only falls to 0.4 by the end of the lifetime, so
            // any fading past that point comes from the droplet being removed.
            this.alpha = 1f - (float) this.age / (float) this.lifetime * 0.6f;
        }
    }
}
