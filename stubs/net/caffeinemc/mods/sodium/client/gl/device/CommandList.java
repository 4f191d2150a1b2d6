// Stand-in for Sodium's CommandList (the GL command context); nothing is queued through it here.
package net.caffeinemc.mods.sodium.client.gl.device;

public final class CommandList {
}
