package com.galleza.data;

/**
 * One command pushed by the server: when it was issued, its type and name, and its payload.
 */
public class RemoteCommand {
    public long time;
    public String type;
    public String name;
    public String data;
}
