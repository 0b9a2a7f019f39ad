/*
 * Holds a weapon's localized name, range, damage, derivation value and modifier type on top of the
 * Modifiable state, and writes and reads them as one binary record after the superclass's own
 * fields. load must read fields in exactly the order save writes them: superclass state, id, name,
 * range, damage, derivation, then a flag and an optional type ordinal. finish passes the universe
 * and game on to the superclass and then to the name.
 */
package net.obvitro.games.sot.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import net.obvitro.utils.io.Permeable;
import net.obvitro.utils.string.LanguageString;

public class Weapon extends Modifiable implements Identifiable, Permeable
{
    protected LanguageString name = new LanguageString();

    protected int range = 3;
    protected double damage = 0;
    protected double derivation = 0;

    protected ModifierType type = ModifierType.melee;

    protected int id;

    public Weapon(int id) {
        this.id = id;
    }

    public LanguageString getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public String getName(String lang) {
        return name.getValue(lang);
    }

    public int getRange() {
        return range;
    }

    public void setRange(int range) {
        this.range = range;
    }

    public double getDamage() {
        return damage;
    }

    public void setDamage(double damage) {
        this.damage = damage;
    }

    public double getDerivation() {
        return derivation;
    }

    public void setDerivation(double derivation) {
        this.derivation = derivation;
    }

    public ModifierType getType() {
        return type;
    }

    public void setType(ModifierType type) {
        this.type = type;
    }

    public void save(DataOutputStream out) throws IOException {
        super.save(out);
        out.writeInt(id);
        name.save(out);
        out.writeInt(range);
        out.writeDouble(damage);
        out.writeDouble(derivation);
        if(type == null) out.writeBoolean(false);
        else {
            out.writeBoolean(true);
            // The type is stored by ordinal, so reordering or inserting ModifierType constants
            // changes which type existing saved data loads as.
            out.writeInt(type.ordinal());
        }
    }

    public void load(DataInputStream in) throws IOException {
        super.load(in);
        id = in.readInt();
        name.load(in);
        range = in.readInt();
        damage = in.readDouble();
        derivation = in.readDouble();
        // A false flag, written when type was null, loads as melee rather than null, so a null
        // type does not survive a save and load round trip.
        if(in.readBoolean())
            type = ModifierType.values()[in.readInt()];
        else type = ModifierType.melee;
    }

    public void finish(Universe universe, Game game) {
        super.finish(universe, game);
        name.finish(universe, game);
    }

    public String toString() {
        return name.getValue();
    }
}
