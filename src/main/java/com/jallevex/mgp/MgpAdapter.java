/*
 * Declares the Java side of the native engine: each method is implemented in native code, which
 * receives the engine, graphics and facility objects through open and then takes lifecycle calls,
 * key, pen, network, file, text and timer events, plus string and data access by key.
 */
package com.jallevex.mgp;

public class MgpAdapter {
    
    // JNI
    public native void open(Object engine, Object graphics, Object facility);
    public native void close();
    public native void start(byte[] buf);
    public native void shutdown();
    public native void initialize(byte[] rms);
    public native void onUpdate(int delta, String network);
    public native void onKey(int key);
    public native void onNetworkStatus(int status);
    public native void onNetworkError(int error);
    /**
     * Unlike most event methods here, this one and onScroll return an int to the caller.
     */
    public native int onNetworkData(int error, byte[] buf);
    public native void onNetworkSend(int error);
    public native void onFile(byte[] buf);
    public native void onText(String text);
    public native void onPlayFinish(int error);
    public native void onTimer(int index);
    public native void onPen(int status, int x, int y);
    public native int  onScroll(int x, int y, int status);
    public native void setString(String key, String value);
    public native String getString(String key);
    public native byte[] getData(String key, Integer size);
    public native void invoke(String key);
    public native void repaint();
    public native void logout();
    public native void input(byte[] info);
    public native void setState(int state);
    public native int getState();
    
}
