// Stand-in for authlib's GameProfile (the library is not available here): a player's UUID and name.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
}
