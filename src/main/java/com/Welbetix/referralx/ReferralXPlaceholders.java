/*
 * Serves PlaceholderAPI placeholders by mapping each lower-cased parameter to a value read from
 * the ReferralXBukkit plugin given to the constructor. onPlaceholderRequest is the single entry
 * point. Most cases return one plugin value as text, while others combine several reads or pass
 * them through the private helpers for playtime, remaining time, status and a ten-segment progress
 * bar. The only state is the plugin reference, which is read again on every request.
 */
package com.Welbetix.referralx;

import com.Welbetix.referralx.bukkit.ReferralXBukkit;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;

public class ReferralXPlaceholders extends PlaceholderExpansion {

    private final ReferralXBukkit plugin;

    public ReferralXPlaceholders(ReferralXBukkit plugin) {
        this.plugin = plugin;
    }

    /**
     * Returning true tells PlaceholderAPI to keep this expansion registered when expansions are
     * reloaded.
     */
    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public boolean canRegister() {
        return true;
    }

    @Override
    public String getAuthor() {
        return "PluginAuthor";
    }


    @Override
    public String getIdentifier() {
        return "referralx";
    }

    @Override
    public String getVersion() {
        return "1.4.0";
    }

    @Override
    public String onPlaceholderRequest(Player player, String params) {
        // Returns an empty string rather than the null used for unknown parameters, which keeps a
        // missing player distinct from an unrecognised placeholder.
        if (player == null) return "";

        // Lower-casing makes matching case-insensitive, so "Playtime_Formatted" reaches the
        // playtime_formatted case.
        switch (params.toLowerCase()) {
            case "referrals":
                return String.valueOf(plugin.getPlayerReferrals(player));

            case "code":
                return plugin.getPlayerReferralCode(player);

            case "hasbeenreferred":
                return String.valueOf(plugin.hasPlayerBeenReferred(player));

            // Core playtime placeholders
            case "playtime":
                return String.valueOf(plugin.getPlayerPlaytimeHours(player));

            case "playtime_minutes":
                // Derived from whole hours, so the result is always a multiple of 60; for example,
                // 3 hours gives "180".
                return String.valueOf(plugin.getPlayerPlaytimeHours(player) * 60L);

            case "playtime_formatted":
                return formatPlaytime(plugin.getPlayerPlaytimeHours(player));

            case "playtime_source":
                return plugin.getPlaytimeSource(player);

            case "playtime_plan":
                return String.valueOf(plugin.getPlanPlaytimeHours(player));

            case "playtime_internal":
                return String.valueOf(plugin.getInternalPlaytimeHours(player));

            case "playtime_difference":
                long planTime = plugin.getPlanPlaytimeHours(player);
                long internalTime = plugin.getInternalPlaytimeHours(player);
                // Math.abs makes the gap independent of which source is larger: Plan 10 and
                // internal 7 gives "3", as do Plan 7 and internal 10.
                return String.valueOf(Math.abs(planTime - internalTime));

            // Plan integration status placeholders
            case "plan_status":
                return plugin.getPlanIntegrationStatus();

            case "plan_enabled":
                return String.valueOf(plugin.isPlanIntegrationEnabled());

            case "plan_cache_size":
                return String.valueOf(plugin.getPlanCacheSize());

            // Detailed playtime info
            case "playtime_detailed":
                return getDetailedPlaytimeInfo(player);

            // System information
            case "system_info":
                return getSystemInfo(player);

            case "eligible":
                // Shows if player is eligible to refer other players
                return String.valueOf(plugin.isPlayerEligibleToRefer(player));

            case "eligible_formatted":
                // Shows eligibility in friendly format
                return plugin.isPlayerEligibleToRefer(player) ? "✅ Eligible" : "❌ Not Eligible";

            case "ip_can_refer":
                // Checks if player's IP can still make referrals
                return String.valueOf(plugin.canPlayerIPRefer(player));

            case "ip_can_refer_formatted":
                // Shows IP referral capability in friendly format
                return plugin.canPlayerIPRefer(player) ? "✅ IP OK" : "❌ IP Limit";

            case "time_remaining":
                // How much time left to make referrals (in hours)
                return String.valueOf(plugin.getPlayerTimeRemaining(player));

            case "time_remaining_formatted":
                // Time remaining in readable format (e.g., "2d 5h left")
                long remaining = plugin.getPlayerTimeRemaining(player);
                // Zero or negative values are caught here, so formatTimeRemaining's own "Expired"
                // branch is never reached from this case.
                if (remaining <= 0) {
                    return "❌ Expired";
                }
                return formatTimeRemaining(remaining);

            case "max_referrals":
                // Maximum referrals any player can make
                return String.valueOf(plugin.getMaxReferralsPerPlayer());

            case "referrals_left":
                // How many more referrals can they make
                int current = plugin.getPlayerReferrals(player);
                int max = plugin.getMaxReferralsPerPlayer();
                // Clamps at zero when the count exceeds the maximum: 7 made with a maximum of 5
                // gives "0" rather than "-2".
                return String.valueOf(Math.max(0, max - current));

            case "can_make_referrals":
                // true/false - Can they make any more referrals?
                int currentRefs = plugin.getPlayerReferrals(player);
                int maxRefs = plugin.getMaxReferralsPerPlayer();
                // Strict comparison, so 5 made with a maximum of 5 gives false.
                return String.valueOf(currentRefs < maxRefs);

            case "status":
                // Overall status: "Already Referred", "Time Expired", "IP Limit Reached" or "Can Use Codes"
                return getPlayerStatus(player);

            case "referral_progress":
                // Shows progress like "2/5"
                int made = plugin.getPlayerReferrals(player);
                int maximum = plugin.getMaxReferralsPerPlayer();
                // Nothing is clamped here, so 7 made with a maximum of 5 prints "7/5".
                return made + "/" + maximum;

            case "referral_progress_bar":
                // Visual progress bar of 10 segments
                return createProgressBar(plugin.getPlayerReferrals(player), plugin.getMaxReferralsPerPlayer());

            case "my_referrer":
                return plugin.getPlayerReferredBy(player);

            case "code_i_used":
                return plugin.getPlayerUsedCode(player);

            case "my_referrer_formatted":
                String refName = plugin.getPlayerReferredBy(player);
                // Compares against the literal "None", so refName must not be null or equals
                // throws.
                if (refName.equals("None")) {
                    return "No referrer";
                } else {
                    return "My referrer: " + refName;
                }

            case "code_i_used_formatted":
                String code = plugin.getPlayerUsedCode(player);
                if (code.equals("None")) {
                    return "No code used";
                } else {
                    return "The code I used: " + code;
                }

            case "referral_info":
                // Checking this first means the referrer and code lookups only run for referred
                // players.
                if (!plugin.hasPlayerBeenReferred(player)) {
                    return "Not referred yet";
                }
                String myReferrer = plugin.getPlayerReferredBy(player);
                String myCode = plugin.getPlayerUsedCode(player);
                return "Referred by " + myReferrer + " with code " + myCode;

            case "referral_summary":
                // Combined info about their referral situation
                StringBuilder summary = new StringBuilder();

                // Their code and referrals made
                summary.append("My code: ").append(plugin.getPlayerReferralCode(player));
                summary.append(" | Referrals made: ").append(plugin.getPlayerReferrals(player));

                // Who referred them
                if (plugin.hasPlayerBeenReferred(player)) {
                    // Appended only for referred players, so an unreferred player gets just the
                    // code and count, for example "My code: ABC | Referrals made: 2".
                    summary.append(" | Referred by: ").append(plugin.getPlayerReferredBy(player));
                }

                return summary.toString();

            default:
                // Null signals to PlaceholderAPI that this expansion does not handle the
                // parameter.
                return null;
        }
    }

    /**
     * Get detailed playtime information for display
     */
    private String getDetailedPlaytimeInfo(Player player) {
        // Without Plan integration, only the combined playtime is shown, labelled as internal.
        if (!plugin.isPlanIntegrationEnabled()) {
            return formatPlaytime(plugin.getPlayerPlaytimeHours(player)) + " (internal only)";
        }

        long planHours = plugin.getPlanPlaytimeHours(player);
        long internalHours = plugin.getInternalPlaytimeHours(player);
        String source = plugin.getPlaytimeSource(player);

        // If both sources agree, one value is shown with its source. Otherwise the combined value
        // is followed by both readings; for example, combined 30, Plan 30 and internal 26 gives
        // "1d 6h (source, Plan: 1d 6h, Internal: 1d 2h)".
        if (planHours == internalHours) {
            return formatPlaytime(planHours) + " (" + source + ")";
        } else {
            return formatPlaytime(plugin.getPlayerPlaytimeHours(player)) + " (" + source +
                    ", Plan: " + formatPlaytime(planHours) + ", Internal: " + formatPlaytime(internalHours) + ")";
        }
    }

    /**
     * Get system information
     */
    private String getSystemInfo(Player player) {
        // The mode text is constant; only the Plan part changes, and it depends on integration
        // being enabled, not on the player.
        StringBuilder info = new StringBuilder();

        // Running mode
        info.append("Mode: Standalone");

        // Plan status
        if (plugin.isPlanIntegrationEnabled()) {
            info.append(" | Plan: ").append("Active");
        } else {
            info.append(" | Plan: Disabled");
        }

        return info.toString();
    }

    /**
     * Format playtime into human-readable format
     * Examples: "2h", "1d 5h", etc.
     */
    private String formatPlaytime(long hours) {
        // Splits hours into days and leftover hours: 5 gives "5h", 48 gives "2d" and 49 gives "2d
        // 1h". Negative input takes this first branch, so -3 gives "-3h".
        if (hours < 24) {
            return hours + "h";
        }

        long days = hours / 24;
        long remainingHours = hours % 24;

        if (remainingHours == 0) {
            return days + "d";
        } else {
            return days + "d " + remainingHours + "h";
        }
    }

    /**
     * Format time remaining into human-readable format
     * Examples: "2h left", "1d 5h left", "Expired", etc.
     */
    private String formatTimeRemaining(long hours) {
        // Same split as formatPlaytime plus the "left" suffix; for example, 53 gives "2d 5h left".
        // Zero and negative values return "Expired" before any division.
        if (hours <= 0) {
            return "Expired";
        }

        if (hours < 24) {
            return hours + "h left";
        }

        long days = hours / 24;
        long remainingHours = hours % 24;

        if (remainingHours == 0) {
            return days + "d left";
        } else {
            return days + "d " + remainingHours + "h left";
        }
    }

    /**
     * Get overall player status for referral eligibility
     */
    private String getPlayerStatus(Player player) {
        // First check if already referred (most important status)
        if (plugin.hasPlayerBeenReferred(player)) {
            return "Already Referred";
        }

        // Then check eligibility
        if (!plugin.isPlayerEligibleToRefer(player)) {
            return "Time Expired";
        }

        // Then check IP
        if (!plugin.canPlayerIPRefer(player)) {
            return "IP Limit Reached";
        }

        // Available to use codes
        return "Can Use Codes";
    }

    // Get player's referral progress as a bar
    private String createProgressBar(int current, int max) {
        // A non-positive maximum returns a fixed ten-segment string before the division below, so
        // there is no divide-by-zero.
        if (max <= 0) return "\u00e2\u2013 \u00e2\u2013 \u00e2\u2013 \u00e2\u2013 \u00e2\u2013 \u00e2\u2013 \u00e2\u2013 \u00e2\u2013 \u00e2\u2013 \u00e2\u2013 ";

        // Calculate how many filled segments (out of 10)
        int filled = (int) Math.round((double) current / max * 10);

        StringBuilder bar = new StringBuilder();

        // Add filled segments, then empty ones
        for (int i = 0; i < 10; i++) {
            // Positions below the filled count get the filled segment and the rest get the empty
            // one, so the bar always has ten segments.
            if (i < filled) {
                bar.append("\u00e2\u2013 ");
            } else {
                bar.append("\u00e2\u2013\u00a1");
            }
        }

        return bar.toString();
    }
}
