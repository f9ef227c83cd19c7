// Stand-in for Minecraft's MouseHandler: only the members this project calls.
package net.minecraft.client;

public class MouseHandler {
    private double xpos;
    private double ypos;
    private boolean mouseGrabbed;

    public double xpos() { return xpos; }
    public double ypos() { return ypos; }
    public boolean isMouseGrabbed() { return mouseGrabbed; }
    public void grabMouse() { mouseGrabbed = true; }
    public void releaseMouse() { mouseGrabbed = false; }
}
