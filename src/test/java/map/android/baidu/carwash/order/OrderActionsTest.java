/*
 * Checks the status-code groups in OrderActions and which handler OrderHandlerFactory returns for
 * each order status. Each test builds one summary string over every code and compares it in a
 * single assertion, so the whole table is checked at once and a change shows up at the code it
 * affects.
 */
package map.android.baidu.carwash.order;

import static org.junit.Assert.assertEquals;

import map.android.baidu.carwash.request.data.OrderDetailResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The status groups and the handler the factory picks for each status. */
@RunWith(RobolectricTestRunner.class)
public class OrderActionsTest {
	/**
	 * The codes under test. The first test passes them as ints; the second repeats them as strings
	 * and adds one non-numeric value.
	 */
	private static final int[] CODES = {1000, 1001, 2000, 2001, 2002, 3000, 5000, 6000, 7000, 8000, 9000, 9001};

	@Test
	public void statusGroups() throws Exception {
		StringBuilder groups = new StringBuilder();
		for (int code : CODES) {
			groups.append(code).append(':').append(OrderActions.isAwaitingPayment(code) ? "A" : "")
					.append(OrderActions.isInProgressStatus(code) ? "I" : "")
					.append(OrderActions.isServiceDone(code) ? "S" : "")
					.append(OrderActions.isCompletedStatus(code) ? "C" : "").append(' ');
		}
		assertEquals("1000:AI 1001:AI 2000:I 2001:I 2002:I 3000:I 5000: 6000:SC 7000:SC 8000:C 9000: 9001: ",
				groups.toString());
	}

	@Test
	public void factoryPicksTheHandlerForEachStatus() throws Exception {
		StringBuilder picked = new StringBuilder();
		for (String status : new String[] {"1000", "1001", "2000", "2001", "2002", "3000", "5000", "6000", "7000",
				"8000", "9000", "9001", "x"}) {
			OrderDetailResult result = new OrderDetailResult();
			result.data = new OrderDetailResult.Data();
			result.data.status = status;
			// Only data.status is filled and the first argument is null, so the factory's choice
			// here can depend only on that status.
			OrderActions actions = OrderHandlerFactory.create(null, result);
			// Removing "Handler" from the simple class name keeps the expected string short. The
			// last entry, "x", shows that an unparsable status gets the same handler as 5000, 8000
			// and 9000.
			picked.append(status).append(':').append(actions.getClass().getSimpleName().replace("Handler", "")).append(' ');
		}
		assertEquals("1000:PayAction 1001:PayAction 2000:Cancelable 2001:Cancelable 2002:Cancelable "
				+ "3000:Cancelable 5000:NoAction 6000:RateAction 7000:RateAction 8000:NoAction 9000:NoAction "
				+ "9001:NoAction x:NoAction ", picked.toString());
	}
}
