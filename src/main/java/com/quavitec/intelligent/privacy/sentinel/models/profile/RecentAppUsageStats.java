/*
 * Pairs a package name with the time it was last used, and orders instances by that time.
 */
package com.quavitec.intelligent.privacy.sentinel.models.profile;

import androidx.annotation.NonNull;

public class RecentAppUsageStats implements Comparable<RecentAppUsageStats> {
    public long lastTimeUsed;
    public String packageName;

    public RecentAppUsageStats(String packageName, long lastTimeUsed) {
        this.packageName = packageName;
        this.lastTimeUsed = lastTimeUsed;
    }

    public long getLastTimeUsed() {
        return lastTimeUsed;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setLastTimeUsed(long lastTimeUsed) {
        this.lastTimeUsed = lastTimeUsed;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Produces text such as Item{packageName='x', lastTimeUsed=5}.
     */
    @Override
    public @NonNull
    String toString() {
        final StringBuilder sb = new StringBuilder("Item{");
        sb.append("packageName='").append(packageName).append('\'');
        sb.append(", lastTimeUsed=").append(lastTimeUsed);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public int compareTo(RecentAppUsageStats o) {
        // Orders ascending by lastTimeUsed. For example, 100 against 250 gives a negative result,
        // so sorting puts the least recently used first. Long.compare avoids overflow from
        // subtraction, and equal times return 0 whatever the package names.
        return Long.compare(this.getLastTimeUsed(), o.getLastTimeUsed());
    }
}
