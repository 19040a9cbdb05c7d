// Stands in for the closed nanoStream SDK (interface NanostreamEventListener).
package net.lanvarel.nanoStream.streamer;

public interface NanostreamEventListener {
    void onNanostreamEvent(NanostreamEvent event);
}
