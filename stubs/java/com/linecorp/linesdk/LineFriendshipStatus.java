/* Stand-in for the LINE SDK (not available on this machine; see README): whether the user befriended the bot. */
package com.linecorp.linesdk;

public class LineFriendshipStatus {
    private final boolean friend;

    public LineFriendshipStatus(boolean friend) {
        this.friend = friend;
    }

    public boolean isFriend() {
        return friend;
    }
}
