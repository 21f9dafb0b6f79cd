package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SendFailureTest {
    @Test
    public void aRefusedSendShowsTheFailure() throws Exception {
        assertEquals(332, SendTest.sendAt(500));
    }
}
