/*
 * A randomized test that applies 5000 random add-if-absent and remove operations on values 0 to 9
 * to both an ExpandingArray and an ArrayList. After every step it checks that both have the same
 * size and the same element at each index.
 */
package lorvoro.sdr.tools;

import java.util.ArrayList;
import java.util.Random;

import lorvoro.tools.ExpandingArray;

import org.junit.Assert;
import org.junit.Test;

public class ExpandingArrayTest {
    
    private static final int NUMB_TESTS = 5000;
    /**
     * Seeded from the clock, so each run draws a different operation sequence.
     */
    private static final Random r = new Random(System.currentTimeMillis());
    
    private final ExpandingArray<Integer> exp;
    private final ArrayList<Integer> arrlist;
    
    public ExpandingArrayTest() {
        exp = new ExpandingArray<>(Integer.class);
        arrlist = new ArrayList<>();
    }
    
    private final void compare(ExpandingArray<Integer> exp, ArrayList<Integer> arrlist) {
        Assert.assertEquals("Array sizes do not match", exp.size(), arrlist.size());
        
        int els = exp.size();
        // getAndLock returns an array that is read only up to the size taken above, and unlock
        // must follow the reads.
        Integer[] array = exp.getAndLock();
        for (int i = 0; i < els; i++) {
            Assert.assertEquals("Elements " + i + " do not match!", (Object) array[i], (Object) arrlist.get(i));
        }
        exp.unlock();
    }
    
    
    @Test
    public void test() {
        for (int test = 0; test < NUMB_TESTS; test++) {
            int action = r.nextInt(2); // 0 = add, 1 = remove
            Integer rand = r.nextInt(10);
            switch (action) {
            case 0: {
                exp.addIfNoExist(rand);
                if (!arrlist.contains(rand)) arrlist.add(rand);
                break;
            }
            case 1: {
                exp.removeIfExists(rand);
                // rand is an Integer, so this removes that value, not the element at index rand.
                arrlist.remove(rand);
                break;
            }
            }
            compare(exp, arrlist);
    
        }
    }
}
