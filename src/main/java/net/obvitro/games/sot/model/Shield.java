/*
 * A Hull with an extra regeneration amount. save and load append that long after everything Hull
 * writes and reads, which keeps the stream order in step. finish adds nothing beyond Hull's own.
 */
package net.obvitro.games.sot.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Shield extends Hull {
    protected long regeneration;
    
    public Shield(int id) {
        super(id);
        // A new shield does not regenerate until a value is set.
        regeneration = 0;
    }
    
    public long getRegeneration() { return regeneration; }
    public void setRegeneration(long regeneration) { this.regeneration = regeneration; }
    
    @Override
    public void save(DataOutputStream out) throws IOException {
        super.save(out);
        out.writeLong(regeneration);
    }
    
    @Override
    public void load(DataInputStream in) throws IOException {
        super.load(in);
        regeneration = in.readLong();
    }
    
    @Override
    public void finish(Universe universe, Game game) {
        super.finish(universe, game);
    }
}
