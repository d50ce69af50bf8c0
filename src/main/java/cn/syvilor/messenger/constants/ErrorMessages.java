/*
 * Builds a table from numeric server and client error codes to localized text, then answers
 * lookups by code. The constructor reads every string once through the application context held by
 * CoreControler.instance, so the table is filled in full at construction and is read-only
 * afterwards. The codes fall in separate blocks: 1000–1005 plus 1100, 2001–2005, 4001–4012, and
 * the 2400 to 2900 series. A code not listed here has no text at all, not a default.
 */
package cn.syvilor.messenger.constants;

import cn.syvilor.messenger.R;
import cn.syvilor.messenger.control.CoreControler;

import java.util.HashMap;
import java.util.Map;

public final class ErrorMessages {
	/**
	 * Raw map from boxed Integer code to String; the int literals below are autoboxed on
	 * insertion, and getMessage autoboxes its argument the same way, so equal ints find the same
	 * entry.
	 */
	private Map messages;

	/**
	 * CoreControler.instance must be set before construction. Strings are resolved here, so a later
	 * locale change is not reflected until a new instance is made.
	 */
	public ErrorMessages() 
	{
		// Filled only here, so getMessage on an instance always sees the full set below.
		messages = new HashMap();
		// Block 1000–1005: one resource per code, each fetched separately through the same context
		// chain.
		messages.put(1000, CoreControler.instance.getApplicationContext().getString(R.string.serv_remindUpdate));
		messages.put(1001, CoreControler.instance.getApplicationContext().getString(R.string.serv_error_command));
		messages.put(1002, CoreControler.instance.getApplicationContext().getString(R.string.serv_error_loginEmail));
		messages.put(1003, CoreControler.instance.getApplicationContext().getString(R.string.serv_error_MCCPVerwsion));
		messages.put(1004, CoreControler.instance.getApplicationContext().getString(R.string.serv_error_clientSerial));
		messages.put(1005, CoreControler.instance.getApplicationContext().getString(R.string.serv_error_SGNotAvaliable));
		// 1100 stands on its own; codes 1006 to 1099 have no entry and return null.
		messages.put(1100, CoreControler.instance.getApplicationContext().getString(R.string.serv_error_other));

		// Block 2001–2005, each mapped to its own resource.
		messages.put(2001, CoreControler.instance.getApplicationContext().getString(R.string.serv_wrongCommand));
		messages.put(2002, CoreControler.instance.getApplicationContext().getString(R.string.serv_param));
		messages.put(2003, CoreControler.instance.getApplicationContext().getString(R.string.serv_userNotAvaliable));
		messages.put(2004, CoreControler.instance.getApplicationContext().getString(R.string.serv_notContact));
		messages.put(2005, CoreControler.instance.getApplicationContext().getString(R.string.serv_wrongPsw));
		
        

        // Block 4001–4012 is inserted before the 2400 series; HashMap ignores insertion order, so
        // the order here has no effect on lookups.
        messages.put(4001, CoreControler.instance.getApplicationContext().getString(R.string.errcode_4001));
        messages.put(4002, CoreControler.instance.getApplicationContext().getString(R.string.errcode_4002));
        messages.put(4003, CoreControler.instance.getApplicationContext().getString(R.string.errcode_4003));
        messages.put(4004, CoreControler.instance.getApplicationContext().getString(R.string.errcode_4004));
        messages.put(4005, CoreControler.instance.getApplicationContext().getString(R.string.errcode_4005));
        messages.put(4006, CoreControler.instance.getApplicationContext().getString(R.string.errcode_4006));
        messages.put(4007, CoreControler.instance.getApplicationContext().getString(R.string.errcode_4007));
        messages.put(4008, CoreControler.instance.getApplicationContext().getString(R.string.errcode_4008));
        messages.put(4009, CoreControler.instance.getApplicationContext().getString(R.string.errcode_4009));
        messages.put(4010, CoreControler.instance.getApplicationContext().getString(R.string.errcode_4010));
        messages.put(4011, CoreControler.instance.getApplicationContext().getString(R.string.errcode_4011));
        messages.put(4012, CoreControler.instance.getApplicationContext().getString(R.string.errcode_4012));

		// Block 2400–2407 starts at a round hundred, unlike the 2500 series below, which also
		// starts at 2500.
		messages.put(2400, CoreControler.instance.getApplicationContext().getString(R.string.errcode_2400));
		messages.put(2401, CoreControler.instance.getApplicationContext().getString(R.string.errcode_2401));
		messages.put(2402, CoreControler.instance.getApplicationContext().getString(R.string.errcode_2402));
		messages.put(2403, CoreControler.instance.getApplicationContext().getString(R.string.errcode_2403));
		messages.put(2404, CoreControler.instance.getApplicationContext().getString(R.string.errcode_2404));
		messages.put(2405, CoreControler.instance.getApplicationContext().getString(R.string.errcode_2405));
		messages.put(2406, CoreControler.instance.getApplicationContext().getString(R.string.errcode_2406));
		messages.put(2407, CoreControler.instance.getApplicationContext().getString(R.string.errcode_2407));

		// Block 2500–2518, nineteen codes, the largest run in the table.
		messages.put(2500, CoreControler.instance.getApplicationContext().getString(R.string.errcode_2500));
		messages.put(2501, CoreControler.instance.getApplicationContext().getString(R.string.errcode_2501));
		messages.put(2502, CoreControler.instance.getApplicationContext().getString(R.string.errcode_2502));
		messages.put(2503, CoreControler.instance.getApplicationContext().getString(R.string.errcode_2503));
		messages.put(2504, CoreControler.instance.getApplicationContext().getString(R.string.errcode_2504));
		messages.put(2505, CoreControler.instance.getApplicationContext().getString(R.string.errcode_2505));
		messages.put(2506, CoreControler.instance.getApplicationContext().getString(R.string.errcode_2506));
		messages.put(2507, CoreControler.instance.getApplicationContext().getString(R.string.errcode_2507));
		messages.put(2508, CoreControler.instance.getApplicationContext().getString(R.string.errcode_2508));
		messages.put(2509, CoreControler.instance.getApplicationContext().getString(R.string.errcode_2509));
		messages.put(2510, CoreControler.instance.getApplicationContext().getString(R.string.errcode_2510));
		messages.put(2511, CoreControler.instance.getApplicationContext().getString(R.string.errcode_2511));
		messages.put(2512, CoreControler.instance.getApplicationContext().getString(R.string.errcode_2512));
		messages.put(2513, CoreControler.instance.getApplicationContext().getString(R.string.errcode_2513));
		messages.put(2514, CoreControler.instance.getApplicationContext().getString(R.string.errcode_2514));
		messages.put(2515, CoreControler.instance.getApplicationContext().getString(R.string.errcode_2515));
		messages.put(2516, CoreControler.instance.getApplicationContext().getString(R.string.errcode_2516));
		messages.put(2517, CoreControler.instance.getApplicationContext().getString(R.string.errcode_2517));
		messages.put(2518, CoreControler.instance.getApplicationContext().getString(R.string.errcode_2518));

		// Block 2601–2607 starts at 01; 2600 has no entry.
		messages.put(2601, CoreControler.instance.getApplicationContext().getString(R.string.errcode_2601));
		messages.put(2602, CoreControler.instance.getApplicationContext().getString(R.string.errcode_2602));
		messages.put(2603, CoreControler.instance.getApplicationContext().getString(R.string.errcode_2603));
		messages.put(2604, CoreControler.instance.getApplicationContext().getString(R.string.errcode_2604));
		messages.put(2605, CoreControler.instance.getApplicationContext().getString(R.string.errcode_2605));
		messages.put(2606, CoreControler.instance.getApplicationContext().getString(R.string.errcode_2606));
		messages.put(2607, CoreControler.instance.getApplicationContext().getString(R.string.errcode_2607));

		// Block 2701–2705.
		messages.put(2701, CoreControler.instance.getApplicationContext().getString(R.string.errcode_2701));
		messages.put(2702, CoreControler.instance.getApplicationContext().getString(R.string.errcode_2702));
		messages.put(2703, CoreControler.instance.getApplicationContext().getString(R.string.errcode_2703));
		messages.put(2704, CoreControler.instance.getApplicationContext().getString(R.string.errcode_2704));
		messages.put(2705, CoreControler.instance.getApplicationContext().getString(R.string.errcode_2705));

		// Block 2801–2808.
		messages.put(2801, CoreControler.instance.getApplicationContext().getString(R.string.errcode_2801));
		messages.put(2802, CoreControler.instance.getApplicationContext().getString(R.string.errcode_2802));
		messages.put(2803, CoreControler.instance.getApplicationContext().getString(R.string.errcode_2803));
		messages.put(2804, CoreControler.instance.getApplicationContext().getString(R.string.errcode_2804));
		messages.put(2805, CoreControler.instance.getApplicationContext().getString(R.string.errcode_2805));
		messages.put(2806, CoreControler.instance.getApplicationContext().getString(R.string.errcode_2806));
		messages.put(2807, CoreControler.instance.getApplicationContext().getString(R.string.errcode_2807));
		messages.put(2808, CoreControler.instance.getApplicationContext().getString(R.string.errcode_2808));

		// Block 2901–2905, the last one filled; any code past 2905 in this series returns null.
		messages.put(2901, CoreControler.instance.getApplicationContext().getString(R.string.errcode_2901));
		messages.put(2902, CoreControler.instance.getApplicationContext().getString(R.string.errcode_2902));
		messages.put(2903, CoreControler.instance.getApplicationContext().getString(R.string.errcode_2903));
		messages.put(2904, CoreControler.instance.getApplicationContext().getString(R.string.errcode_2904));
		messages.put(2905, CoreControler.instance.getApplicationContext().getString(R.string.errcode_2905));
		
	}

    /**
     * Returns the localized text for errCode, or null when the code was never put into the table.
     * Example: getMessage(2500) finds the entry from the 2500 block, while getMessage(2600)
     * returns null because that series starts at 2601.
     */
    public final String getMessage(int errCode) 
    {
        return (String)messages.get(errCode);
    }

}
