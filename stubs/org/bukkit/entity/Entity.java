// Stand-in for the Bukkit API, which no registry here serves.
package org.bukkit.entity;

import org.bukkit.Location;

public interface Entity {
    Location getLocation();

    void remove();
}
