/*
 * Writes sample values into a 512-byte buffer through PacketBuffer and prints the written bytes
 * between START and END lines.
 */
package com.bradevan.mobile.android.logging;

public final class PacketDemo
{
    byte[] buffer;
    
    public PacketDemo() {
        this.buffer = new byte[512];
    }
    
    private void buildPacket() {
        final PacketBuffer pb = new PacketBuffer(this.buffer);
        pb.writeByte((byte) (-1));
        pb.writeInt(0);
        pb.mark();
        pb.writeInt(10000);
        pb.writeString("SampleName");
        pb.writeByte((byte) (-8));
        final byte[] buff = pb.finish();
        // getPosition() gives the number of bytes to print from the finished buffer.
        final int size = pb.getPosition();
        for (int i = 0; i < size; ++i) {
            System.out.print(buff[i]);
        }
    }
    
    private static void runDemo() {
        System.out.println("============START");
        final PacketDemo pe = new PacketDemo();
        pe.buildPacket();
        System.out.println("============END");
    }
}
