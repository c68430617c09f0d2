/*
 * The unit settings page: the display language (0 English, 1 French, 2 German, 3 Spanish,
 * 4 Portuguese), the user options as 0 or 1, and the startup message. Its fields are named by the
 * full keys of the configuration window's "unitOptions …" controls.
 */
package com.raldavo.microclip.data;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class UnitDataPage extends ADataPage {
	public static final String LANGUAGE = "unitOptions language";
	private static final Map<String, int[]> LAYOUT = layout(
			LANGUAGE, 1, "unitOptions confidenceBeep", 1, "unitOptions latchingAlarms", 1, "unitOptions safeMode", 1,
			"unitOptions stealthMode", 1, "unitOptions irStealthMode", 1, "unitOptions lowAlarmAck", 1,
			"unitOptions forceCal", 1, "unitOptions calDueLock", 1, "unitOptions forceBump", 1,
			"unitOptions userMessageSpeed", 2, "unitOptions userMessageRepeat", 2,
			"unitOptions userMessageTop", -25, "unitOptions userMessageBottom", -25);

	public UnitDataPage(InputStream is) throws IOException {
		super(is, LAYOUT);
	}
}
