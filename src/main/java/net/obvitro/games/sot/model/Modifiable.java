/*
 * Keeps a table of multiplicative factors keyed by ModifierType, which subclasses such as Player
 * inherit. The table persists through the Permeable save, load and finish cycle, with each key
 * written as its enum ordinal.
 */
package net.obvitro.games.sot.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.obvitro.utils.datastructure.DS;
import net.obvitro.utils.io.IDPlaceholder;
import net.obvitro.utils.io.Permeable;

public class Modifiable implements Permeable, java.io.Serializable {
    // multiplicative factors per type; a missing entry counts as 1.0
    protected Map<ModifierType, Double> modifiers = new HashMap<>();

    public Map<ModifierType, Double> getModifiers() {
        return modifiers;
    }

    public double getModifier(ModifierType type) {
        Double result = modifiers.get(type);
        if (result == null) {
            result = 1.0;
        }
        return result;
    }

    public void addToModifier(ModifierType key, double value) {
        // A missing or zero entry is first reset to the neutral 1.0, so a stored 0 reads as 0
        // through getModifier but counts as unset here. The factor then goes to DS.plus as value -
        // 1, so 1.25 gives 0.25.
        if (modifiers.get(key) == null || modifiers.get(key) == 0) {
            modifiers.put(key, 1.0);
        }
        DS.plus(modifiers, key, value - 1);
    }

    public void subFromModifier(ModifierType key, double value) {
        if (modifiers.get(key) == null || modifiers.get(key) == 0) {
            modifiers.put(key, 1.0);
        }
        DS.minus(modifiers, key, value - 1);
    }

    @Override
    public void save(DataOutputStream out) throws IOException {
        out.writeInt(modifiers.size());
        for (ModifierType t : modifiers.keySet()) {
            // Keys are saved by ordinal and load maps them back through values(), so reordering
            // ModifierType constants changes the meaning of saved data.
            out.writeInt(t.ordinal());
            out.writeDouble(modifiers.get(t));
        }
    }

    @Override
    public void load(DataInputStream in) throws IOException {
        modifiers.clear();
        int size = in.readInt();
        for (int i = 0; i < size; ++i) {
            ModifierType t = ModifierType.values()[in.readInt()];
            modifiers.put(t, in.readDouble());
        }
    }

    @Override
    public void finish(Universe universe, Game game) {
        IDPlaceholder.clearNull(modifiers);
    }
}
