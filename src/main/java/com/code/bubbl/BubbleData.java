/*
 * Holds one task's Parse object together with the on-screen state of the circle that draws it.
 * Positions are offsets from a center (cX, cY): a target location `loc` and a current location
 * `currLoc` that update() moves toward the target on each call. The radius grows or shrinks toward
 * a final radius, and the angle and length values are stored for callers. Priority, summary and
 * due date are copied from the Parse object at construction. A second constructor makes the "plus"
 * bubble, which has no Parse object and sorts after every real task.
 */
package com.code.bubbl;

import android.graphics.Point;

import com.parse.ParseObject;

import java.util.Date;
import java.util.Random;

public class BubbleData implements Comparable {
    private int radius;
    private int cX;
    private int cY;
    private Point loc;
    private Point currLoc;
    private ParseObject bubble;
    private int priority;
    private String summary;
    private Date due;
    private int finalRadius;
    private boolean plus;

    public void setBaseAngle(int baseAngle) {
        this.baseAngle = baseAngle;
    }

    private int baseAngle;
    private int angle;

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    private int length;
    public int getAngle() {
        return angle;
    }

    public void setAngle(int angle) {
        this.angle = angle;
    }

    private int vX;
    private int vY;
    /**
     * Counts down 8 to 1 and wraps, one step per update; getPriorityRadius divides by it.
     */
    private int step;

    public BubbleData(ParseObject bubble) {
        plus = false;
        step = 1;
        this.bubble = bubble;
        priority = bubble.getInt("priority");
        summary = bubble.getString("summary");
        due = bubble.getDate("due");
        // -1 means there is no target radius, and update leaves the radius alone.
        finalRadius = -1;
    }

    public boolean isTouching(BubbleData o) {
        // Compares the distance between target centers, offset included, with the sum of both
        // radii plus a 2-pixel margin.
        return Math.sqrt((o.getLoc().x - getLoc().x) * (o.getLoc().x - getLoc().x) + (o.getLoc().y - getLoc().y) * (o.getLoc().y - getLoc().y)) < radius+2 + o.getRadius();
    }

    public int getBaseAngle() {
        return baseAngle;
    }

    public boolean isTouching(int x, int y, int radius) {
        // Same test against a bare circle, with a 5-pixel margin.
        return Math.sqrt((x - getLoc().x) * (x - getLoc().x) + (y - getLoc().y) * (y - getLoc().y)) < this.radius+5 + radius;
    }

    public boolean isPlus() {
        return plus;
    }

    public void setFinalRadius(int finalRadius) {
        this.finalRadius = finalRadius;
    }

    public BubbleData(boolean plus) {
        // The plus flag is set to true whatever argument is passed.
        this.plus = true;
        priority = 0;
        step = 1;
        summary = "";
        finalRadius = -1;
        // Date(int, ...) takes the year minus 1900 and normalizes overflow, so this gives a due
        // date about 20000 years ahead, one day later, at a random hour from 0 to 19.
        due = new Date(new Date().getYear() + 20000, new Date().getMonth(), new Date().getDate() + 1, (int) (Math.random() * 20), 0);
    }

    public Date getDueDate() {
        return due;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public int getcX() {
        return cX;
    }

    public void setcX(int cX) {
        this.cX = cX;
    }

    public int getcY() {
        return cY;
    }

    public void setcY(int cY) {
        this.cY = cY;
    }

    public Point getCurrLoc() {
        return new Point(cX + currLoc.x, cY + currLoc.y);
    }

    public void setCurrLoc(Point currLoc) {
        this.currLoc = currLoc;
    }

    public ParseObject getBubble() {
        return bubble;
    }

    public Point getLoc() {
        return new Point(cX + loc.x, cY + loc.y);
    }

    public void setLoc(Point loc, boolean needToSet) {
        this.loc = loc;
        // The current location is created on the first call or when needToSet is true, so the
        // bubble jumps; otherwise it keeps its place and update() moves it toward the new target.
        if (currLoc == null || needToSet) {
            currLoc = new Point(loc.x, loc.y);
        }
    }

    public String getID() {
        // The plus bubble has no Parse object and reports "PLUS".
        return bubble == null ? "PLUS" : bubble.getString("ID");
    }

    public int getPriorityRadius() {
        // Integer division, e.g. priority 5 gives 10 at step 1 and 1 at step 8.
        return priority * 2 / step;
    }

    public void update() {
        step = step > 1 ? step - 1 : 8;
        boolean canChangeX = true;
        boolean canChangeY = true;
        if (currLoc.x > loc.x + 1) {
            vX = -1;
            // Moves 4 pixels per update when more than 20 away from the target, else 1. Within 1
            // pixel the velocity is kept, so the bubble drifts about its target.
            if (Math.abs(currLoc.x - loc.x) > 20) {
                vX = -4;
            }
            canChangeX = false;
        } else if (currLoc.x < loc.x - 1) {
            vX = 1;
            if (Math.abs(currLoc.x - loc.x) > 20) {
                vX = 4;
            }
            canChangeX = false;
        }
        if (currLoc.y > loc.y + 1) {
            vY = -1;
            if (Math.abs(currLoc.y - loc.y) > 20) {
                vY = -4;
            }
            canChangeY = false;
        } else if (currLoc.y < loc.y - 1) {
            vY = 1;
            if (Math.abs(currLoc.y - loc.y) > 20) {
                vY = 4;
            }
            canChangeY = false;
        }
        // On an axis already within 1 pixel of its target, a 1-in-10 roll picks a new drift of -1,
        // 0 or 1.
        Random random = new Random();
        int roll = random.nextInt(10);
        if (roll == 3) {
            if (canChangeX) {
                vX = random.nextInt(3) - 1;
            }
            if (canChangeY) {
                vY = random.nextInt(3) - 1;
            }
        }
        if (finalRadius != -1 && finalRadius != radius) {
            // Moves at most 5 per update and lands exactly, e.g. radius 40 toward 52 goes 45, 50,
            // 52.
            int change = 5;
            if (Math.abs(finalRadius - radius) < 5) {
                change = Math.abs(finalRadius - radius);
            }
            if (finalRadius > radius) {
                radius += change;
            } else {
                radius -= change;
            }
        }
        currLoc.x += vX;
        currLoc.y += vY;
    }

    public String getSummary() {
        return summary;
    }

    @Override
    public int compareTo(Object another) {
        if (another instanceof BubbleData) {
            BubbleData other = (BubbleData) another;
            if (!plus && other.isPlus()) {
                return -1;
            } else if (plus && !other.isPlus()) {
                return 1;
            } else if (due.getTime() == other.getDueDate().getTime()) {
                return 0;
            } else if (due.getTime() > other.getDueDate().getTime()) {
                return 1;
            } else {
                return -1;
            }
        } else {
            return -2;
        }
    }
}
