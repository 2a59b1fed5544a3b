// Stand-in for the game's tracked-data key (id within its entity class + handler); the game can't be had here.
package net.minecraft;

public record class_2940<T>(int comp_2327, class_2941<T> comp_2328) {
    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    @Override
    public int hashCode() {
        return comp_2327;
    }
}
