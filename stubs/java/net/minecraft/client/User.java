// Stand-in for Minecraft's net.minecraft.client.User: the signed-in user (name Dev).
package net.minecraft.client;

public class User {
    private final String name;

    public User(String name) { this.name = name; }

    public String m_92546_() { return name; }
}
