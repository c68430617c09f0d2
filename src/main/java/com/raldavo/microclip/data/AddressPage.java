/*
 * Page 0 of the detector's memory: the numbers of the pages that hold everything else, each a
 * little-endian word. Each gas has a master page, which the detector runs on, and a temporary
 * page, which a refresh command copies to the master.
 */
package com.raldavo.microclip.data;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class AddressPage extends ADataPage {
	private static final Map<String, int[]> LAYOUT = layout(
			"H2SGasMasterPage", 2, "H2SGasTempPage", 2, "COGasMasterPage", 2, "COGasTempPage", 2,
			"O2GasMasterPage", 2, "O2GasTempPage", 2, "LELGasMasterPage", 2, "LELGasTempPage", 2,
			"FactoryOptionsMasterPage", 2, "FactoryOptionsTempPage", 2, "UnitConfigMasterPage", 2, "UnitConfigTempPage", 2,
			"EventLogStartPage", 2, "DataLogStartPage", 2, "DataLogEndPage", 2);

	public AddressPage(InputStream is) throws IOException {
		super(is, LAYOUT);
	}

	public Integer getH2SGasMasterPage() {
		return getNumber("H2SGasMasterPage");
	}

	public Integer getH2SGasTempPage() {
		return getNumber("H2SGasTempPage");
	}

	public Integer getCOGasMasterPage() {
		return getNumber("COGasMasterPage");
	}

	public Integer getCOGasTempPage() {
		return getNumber("COGasTempPage");
	}

	public Integer getO2GasMasterPage() {
		return getNumber("O2GasMasterPage");
	}

	public Integer getO2GasTempPage() {
		return getNumber("O2GasTempPage");
	}

	public Integer getLELGasMasterPage() {
		return getNumber("LELGasMasterPage");
	}

	public Integer getLELGasTempPage() {
		return getNumber("LELGasTempPage");
	}

	public Integer getFactoryOptionsMasterPage() {
		return getNumber("FactoryOptionsMasterPage");
	}

	public Integer getFactoryOptionsTempPage() {
		return getNumber("FactoryOptionsTempPage");
	}

	public Integer getUnitConfigMasterPage() {
		return getNumber("UnitConfigMasterPage");
	}

	public Integer getUnitConfigTempPage() {
		return getNumber("UnitConfigTempPage");
	}

	public Integer getEventLogStartPage() {
		return getNumber("EventLogStartPage");
	}

	public Integer getDataLogStartPage() {
		return getNumber("DataLogStartPage");
	}

	public Integer getDataLogEndPage() {
		return getNumber("DataLogEndPage");
	}
}
