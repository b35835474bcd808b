package com.Welbetix.referralx.util;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * Sends the plugin's messages, read from messages.<key> in config.yml. Every text goes through
 * MiniMessage, so colour tags never reach a player as literal text; legacy colour codes, with '&'
 * or the section sign, are kept. With enableMiniMessage on, hex colours and gradients are kept;
 * with it off, they fall back to the nearest legacy colour.
 */
public class MessageHandler {

    private final FileConfiguration config;
    private final boolean miniMessageEnabled;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    private final LegacyComponentSerializer serializer;

    public MessageHandler(FileConfiguration config) {
        this.config = config;
        this.miniMessageEnabled = config.getBoolean("enableMiniMessage", false);
        this.serializer = miniMessageEnabled
                ? LegacyComponentSerializer.builder().hexColors().useUnusualXRepeatedCharacterHexFormat().build()
                : LegacyComponentSerializer.legacySection();
    }

    public boolean isMiniMessageEnabled() {
        return miniMessageEnabled;
    }

    public void sendMessage(Player player, String key) {
        player.sendMessage(getColoredMessage(key));
    }

    public void sendMessage(Player player, String key, String placeholder, String value) {
        player.sendMessage(format(getMessageRaw(key).replace(placeholder, value)));
    }

    public void sendFormattedMessage(Player player, String text) {
        player.sendMessage(format(text));
    }

    public String getMessageRaw(String key) {
        return config.getString("messages." + key, "Missing message: " + key);
    }

    public String getColoredMessage(String key) {
        return format(getMessageRaw(key));
    }

    public String formatForConsole(String text) {
        return ChatColor.stripColor(format(text));
    }

    private String format(String text) {
        return ChatColor.translateAlternateColorCodes('&', serializer.serialize(miniMessage.deserialize(text.replace('\u00a7', '&'))));
    }
}
