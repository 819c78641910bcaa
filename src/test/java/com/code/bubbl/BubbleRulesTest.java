/*
 * Tests the ordering, ring layout and caps of the bubble screen. tasks() builds unsaved Bubble
 * objects due one day apart. The tests sort them, place them with MainActivity.getLocations, split
 * them into rings with MyUtils.toRings and check how a deletion refills a ring. They then save
 * more tasks than the screen allows and check the refusals. Helpers from TasksTest open
 * MainActivity and touch bubbles.
 */
package com.code.bubbl;

import static com.code.bubbl.TasksTest.DAY;
import static com.code.bubbl.TasksTest.layout;
import static com.code.bubbl.TasksTest.mainWith;
import static com.code.bubbl.TasksTest.touchBubble;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.parse.ParseACL;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/** The rules that the bubble screen rests on: its rings, their order and its caps. */
public class BubbleRulesTest extends AppTestBase {

    /**
     * Counting down puts the list in reverse due order. tasks(3) gives Task 3, Task 2, Task 1,
     * with Task i due i days ahead, so sorting must reorder them.
     */
    static ArrayList<BubbleData> tasks(int count) {
        ArrayList<BubbleData> tasks = new ArrayList<>();
        for (int i = count; i > 0; i--) {
            ParseObject task = new ParseObject("Bubble");
            task.put("summary", "Task " + i);
            task.put("due", new Date(System.currentTimeMillis() + i * DAY));
            task.put("completed", false);
            tasks.add(new BubbleData(task));
        }
        return tasks;
    }

    @Test
    public void tasksSortByDueDateWithThePlusLast() {
        ArrayList<BubbleData> list = tasks(3);
        // The plus bubble is placed first, so the sort itself must move it to the end.
        list.add(0, new BubbleData(true));
        Collections.sort(list);
        assertEquals("Task 1", list.get(0).getSummary());
        assertEquals("Task 3", list.get(2).getSummary());
        assertTrue(list.get(3).isPlus());
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void ringsHoldSixThenTwelveSmallerBubblesAndADeletionClosesTheGap() throws Exception {
        signedInUser("pw");
        MainActivity main = mainWith(1);
        ArrayList<BubbleData> list = tasks(20);
        // With true, getLocations appends the plus bubble, so 20 tasks become 21 entries.
        main.getLocations(list, true);

        assertEquals(21, list.size());
        ArrayList<ArrayList<BubbleData>> rings = MyUtils.toRings(list, main);
        // 1 + 6 + 12 + 2 = 21. The last ring holds the one remaining task and the plus.
        int[] sizes = {1, 6, 12, 2};
        assertEquals(sizes.length, rings.size());
        for (int i = 0; i < sizes.length; i++) {
            assertEquals(sizes[i], rings.get(i).size());
        }
        BubbleData centre = rings.get(0).get(0);
        assertEquals("Task 1", centre.getSummary());
        assertEquals(centre.getcX(), centre.getLoc().x);
        assertEquals(centre.getcY(), centre.getLoc().y);
        // Rings 1 and 2 each use a radius 20 below the previous ring's and a greater distance from
        // the centre. Their base angle is 360 / size: 60 for ring 1 and 30 for ring 2. Every
        // bubble takes a distinct angle.
        for (int i = 1; i < 3; i++) {
            HashSet<Integer> angles = new HashSet<>();
            for (BubbleData b : rings.get(i)) {
                angles.add(b.getAngle());
                assertEquals(rings.get(i - 1).get(0).getRadius() - 20, b.getRadius());
                assertTrue(b.getLength() > rings.get(i - 1).get(0).getLength());
                assertEquals(360 / sizes[i], b.getBaseAngle());
            }
            assertEquals(sizes[i], angles.size());
        }
        assertTrue(rings.get(3).get(1).isPlus());
        // The same elements and the same count show that fromRings neither loses nor duplicates a
        // bubble.
        assertEquals(new HashSet<>(list), new HashSet<>(MyUtils.fromRings(rings)));
        assertEquals(list.size(), MyUtils.fromRings(rings).size());

        // Deleting the third bubble of ring 1 should pull the first bubble of ring 2 into its
        // slot. That leaves rings of 6, 12 and 1.
        BubbleData deleted = rings.get(1).get(2);
        BubbleData moved = rings.get(2).get(0);
        main.itemDeleted(list, deleted);
        ArrayList<ArrayList<BubbleData>> after = MyUtils.toRings(layout(main).getBubbles(), main);
        assertEquals(6, after.get(1).size());
        assertEquals(12, after.get(2).size());
        assertEquals(1, after.get(3).size());
        assertEquals(deleted.getAngle(), moved.getAngle());
        assertEquals(deleted.getLength(), moved.getLength());
        assertEquals(deleted.getLoc(), moved.getLoc());
    }

    /** On a large screen, where the outer ring still falls within the layout. */
    @Test
    @Config(qualifiers = "w800dp-h1200dp")
    public void theScreenKeeps43TasksAndRefusesMore() throws Exception {
        ParseUser user = signedInUser("pw");
        List<ParseObject> saved = new ArrayList<>();
        for (BubbleData b : tasks(45)) {
            saved.add(b.getBubble());
        }
        // Of the 45 saved tasks one is completed, so 44 are open.
        ParseObject done = saved.get(0);
        done.put("completed", true);
        done.put("date_completed", new Date());
        for (ParseObject task : saved) {
            task.setACL(new ParseACL(user));
            task.put("ID", MyUtils.generateString());
        }
        ParseObject.saveAll(saved);

        MainActivity main = mainWith(44);
        // The screen removes one saved task on the server, leaving 44, one of them completed.
        // These are the 43 open tasks of the title plus one completed task.
        waitFor("the extra task deleted", () -> ParseQuery.getQuery("Bubble").count() == 44);
        BubbleData plus = TasksTest.bubble(main, null);
        touchBubble(main, plus, 0);
        // At the cap, touching the plus bubble is refused instead of opening a new task.
        assertEquals("You can't make any more tasks. Finish some to make space for more...", latestToast());

        pickMenuItem(main, R.id.completed);
        assertEquals(1, layout(main).getBubbles().size());
        // The completed list holds the single done task. A held press on it is refused while the
        // open tasks are at the cap, and the task stays completed on the server.
        touchBubble(main, layout(main).getBubbles().get(0), 1000);
        assertEquals("You can't add any more tasks. Finish some to make space for more...", latestToast());
        assertNotEquals(null, ParseQuery.getQuery("Bubble").whereEqualTo("completed", true).getFirst());
    }
}
