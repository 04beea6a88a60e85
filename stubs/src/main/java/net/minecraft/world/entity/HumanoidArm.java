// Stand-in for Minecraft's HumanoidArm (the game is not available here): left or right arm.
package net.minecraft.world.entity;

public enum HumanoidArm {
    LEFT,
    RIGHT
}
