/*
 * Validates rows of a table connector result before they become assets of one type, with the
 * concrete subclass picked from the result's intent by toVerifier. Helpers check that identifier
 * columns exist exactly once, that at least one identifier combination has values, that combined
 * values are long enough, and that no value combination repeats across rows. The duplicate check
 * needs two passes: loadNoDuplicateValues counts every combination over the rows into
 * noDuplicateMap, then isNoDuplicateValues rejects rows whose combination was counted more than
 * once. Row problems are logged as warnings, while missing or repeated columns are thrown as
 * CustomProbeException.
 */
package com.fennerix.discovery.probe.custom.table;

import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.connector.table.TableConnectorResult;
import com.fennerix.discovery.probe.custom.CustomAssetVerifier;
import com.fennerix.discovery.probe.custom.CustomProbeException;
import com.fennerix.discovery.probe.custom.table.assets.TableAccessPointVerifier;
import com.fennerix.discovery.probe.custom.table.assets.TableComputerSystemVerifier;
import com.fennerix.discovery.probe.custom.table.assets.TableDisplayDeviceVerifier;
import com.fennerix.discovery.probe.custom.table.assets.TableDockingStationVerifier;
import com.fennerix.discovery.probe.custom.table.assets.TableFirewallsVerifier;
import com.fennerix.discovery.probe.custom.table.assets.TableITServiceVerifier;
import com.fennerix.discovery.probe.custom.table.assets.TableLoadBalancerVerifier;
import com.fennerix.discovery.probe.custom.table.assets.TableMobileDeviceVerifier;
import com.fennerix.discovery.probe.custom.table.assets.TablePhysicalSwitchVerifier;
import com.fennerix.discovery.probe.custom.table.assets.TableRouterVerifier;
import com.fennerix.discovery.probe.custom.table.assets.TableUserAccountVerifier;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class TableAssetVerifier  extends CustomAssetVerifier<TableAssetVerifier, TableConnectorResult> {

	private static transient Logger log = LoggerFactory.getLogger(TableAssetVerifier.class);
	/**
	 * Receives the skipped-row warnings; when it is null, logError drops every message.
	 */
	private final ProbeLogger probeLogger;
	/**
	 * Outer key is the joined column labels of one column line, inner key the joined row values,
	 * value the number of rows seen; e.g. two rows with Serial "X1" give {"Serial": {"X1": 2}}.
	 */
	HashMap<String, HashMap<String, Integer>> noDuplicateMap = new HashMap<>();
	
	public TableAssetVerifier(String name, ProbeLogger probeLogger) {
		super(TableAssetVerifier.class, name);
		this.probeLogger = probeLogger;
	}

	/**
	 * Maps the intent string to a verifier for that asset type; the same eleven names are the ones
	 * TableCustomCache accepts.
	 */
	public static TableAssetVerifier toVerifier(TableConnectorResult result) throws CustomProbeException {
		switch(result.getIntent()) {
		case "ComputerSystem": return new TableComputerSystemVerifier();
		case "MobileDevice": return new TableMobileDeviceVerifier();
		case "PhysicalSwitch": return new TablePhysicalSwitchVerifier();
		case "AccessPoint": return new TableAccessPointVerifier();
		case "Firewalls": return new TableFirewallsVerifier();
		case "DisplayDevice": return new TableDisplayDeviceVerifier();
		case "Router": return new TableRouterVerifier();
		case "DockingStation": return new TableDockingStationVerifier();
		case "ITService": return new TableITServiceVerifier();
		case "LoadBalancer": return new TableLoadBalancerVerifier();
		case "UserAccount": return new TableUserAccountVerifier();
        // Any other intent, including a differently cased one, aborts with the connector reference
        // in the message.
        default:throw new CustomProbeException(result.getConnectorReference() + ": Doesn't support asset type: " + result.getIntent());		
        }
	}
	
	/**
	 * Base version does nothing and returns at once.
	 */
	public void preVerifyRow(TableConnectorResult result) {
		return;
	}
	
	/**
	 * Base version accepts no row, returning false for every input.
	 */
	public boolean verifyRow(TableConnectorResult result) {
		return false;
	}
	
	/**
	 * Returns true or throws; each listed column name must match exactly one column of the result,
	 * so both a missing and a repeated label fail.
	 */
	public boolean requiredColumnsExists(TableConnectorResult result, String[] columns)
			throws CustomProbeException {

		// A null array is logged and then treated as empty, so the loop is skipped and the method
		// returns true.
		if (columns == null) {
			logError("[" + result.getConnectorReference() + "]: InstanceIDColumns were null, "
					+ "verifyInstanceIDColumns method will not verify any instanceID for asset type: "
					+ result.getIntent());
			columns = new String[0];
		}

		for (String columnName : columns) {
			int occurrenceOfColumnID = result.getColumnIndexByName(columnName).size();
			if (occurrenceOfColumnID < 1) {
				throw new CustomProbeException(result.getIntent() + ": There have to be one column with the label '"
						+ columnName + "' in the result");
			} else if (occurrenceOfColumnID > 1) {
				throw new CustomProbeException(result.getIntent() + ": There can only be one column with the label '"
						+ columnName + "' in the result");
			}
		}
		return true;
	}

	/**
	 * Passes when at least one column line has all its columns present exactly once; an empty list
	 * passes with no checks.
	 */
	public boolean minOneFieldComboExist(TableConnectorResult result, ArrayList<String[]> columnLines) throws CustomProbeException {

		if(columnLines.size() == 0) {
			return true;
		}
		
		ArrayList<CustomProbeException> exceptions = new ArrayList<>();
		for(String[] columnLine: columnLines) {
			// Each failure is collected instead of thrown so that every column line gets tried.
			try {
				requiredColumnsExists(result, columnLine);
			} catch (CustomProbeException e) {
				exceptions.add(e);
			}
		}
		
		// Fewer exceptions than lines means at least one line passed every column check.
		if(columnLines.size() > exceptions.size()) {
			return true;
		}
			
		// Joins all failure messages with " or ", e.g. "...please solve: <msg A> or <msg B>", so
		// the user sees every way to fix the identifier.
		String errorMsg = null;
		for(CustomProbeException e : exceptions) {
			if(errorMsg == null) {
				errorMsg = "vScope can't create a unique identifier, please solve: " + e.getMessage();
			} else {
				errorMsg += " or " + e.getMessage();
			} 	
		}
		throw new CustomProbeException(errorMsg);	
	}

	/**
	 * Must run over the rows before isNoDuplicateValues, which reads the counts stored here; lines
	 * with a null or empty value in the current row are not counted.
	 */
	public void loadNoDuplicateValues(TableConnectorResult result, ArrayList<String[]> columnLines) {

		for(String[] columnLine: columnLines) {
			if(isValuesEmpty(result, columnLine, false)) {
				continue;
			}
			String fields = getCombinedField(columnLine);
			String values = getCombinedValue(result, columnLine);
			// Creates the inner map on the first row seen for this column line.
			if (!noDuplicateMap.containsKey(fields)) {
				noDuplicateMap.put(fields, new HashMap<String, Integer>());
			}
			if (noDuplicateMap.get(fields).containsKey(values)) {
				Integer oldCount = noDuplicateMap.get(fields).get(values);
				oldCount++;
				noDuplicateMap.get(fields).put(values, oldCount);
			} else {
				noDuplicateMap.get(fields).put(values, 1);
			}
		}
	}

	/**
	 * Rejects the row as soon as any non-empty column line has a count above 1, so every row
	 * sharing that combination is skipped, not just the later ones.
	 */
	public boolean isNoDuplicateValues(TableConnectorResult result, ArrayList<String[]> columnLines) {

		for(String[] columnLine: columnLines) {
			if (isValuesEmpty(result, columnLine, false)) {
				continue;
			}
			
			String fields = getCombinedField(columnLine);
			String values = getCombinedValue(result, columnLine);
			// The lookup assumes loadNoDuplicateValues already counted this combination for the
			// current row.
			if(noDuplicateMap.get(fields).get(values) > 1) {
				logError("Skipped row: " + result.getCurrentRow().toString() + 
						". Reason: The combination of value(s) " + values + " in the column(s) "
						+ fields + " already exist in the table. vScope does not allow duplicate row values for these.");
				return false;
			}
		}
		return true;
	}

	/**
	 * Spaces are removed but the joining words stay, e.g. columns X,Y with "AB" and "C" give "AB
	 * and C", compared as "ABandC" of length 6.
	 */
	public boolean minLengthOfValues(TableConnectorResult result, String[] columnLine, Integer length) {

		String fields = getCombinedField(columnLine);
		String values = getCombinedValue(result, columnLine);
		String compareString = values.replace(" ", "");
		if (compareString.length() >= length) {
			return true;
		}
		logError("Skipped row: " + result.getCurrentRow().toString() + 
				". Reason: The combination of value(s) " + values + 
				" in the column(s) " + fields + " are not long enough. vScope requires a minimum length of " + 
				length + " symbols.");
		return false;

	}
	
	/**
	 * Stops at the first column whose value is null or empty; logError only controls whether the
	 * reason is written.
	 */
	public boolean isValuesEmpty(TableConnectorResult result, String[] columnLine, boolean logError) {

		for (String column : columnLine) {
			String value = result.getString(column);
			if (value == null || value.isEmpty()) {
				if (logError) {
					logError("Skipped row: " + result.getCurrentRow().toString() + ". Reason: Column '" + column
							+ "' contains no value, this is required");
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * True when some column line has a value in every one of its columns; an empty list counts as
	 * satisfied.
	 */
	public boolean minOneValueExist(TableConnectorResult result, ArrayList<String[]> columnLines) {

		if(columnLines.size() == 0) {
			return true;
		}
		
		boolean foundOneValue = false;
		String errorMsg = null;

		for(String[] columnLine: columnLines) {
			if (!isValuesEmpty(result, columnLine, false)) {
				foundOneValue = true;
				break;
			}
		}

		// The message lists every line's labels joined by " or ", such as "Serial or MAC and
		// Vendor".
		if (!foundOneValue) {
			for(String[] columnLine: columnLines) {
				String fields = getCombinedField(columnLine);
				if(errorMsg == null) {
					errorMsg = "Skipped row: " + result.getCurrentRow().toString() + 
							". Reason: One of the following fields needs to contain a value, please add a value to following: " + fields;	
				} else {
					errorMsg += " or " + fields;
				} 	
			}
				
			logError(errorMsg + " fields.");
		}
		return foundOneValue;
	}

	/**
	 * Null values are skipped and the separator depends on the position, not on how many values
	 * were kept: with A,B,C and values a,b,c the result is "a, b and c", with C null it is "a, b";
	 * all null gives null.
	 */
	private String getCombinedValue(TableConnectorResult result, String[] columnLine) {
		String values = null;

		for (int i = 0; i < columnLine.length; i++) {
			String value = result.getString(columnLine[i]);
			if (value == null) {
				continue;
			}

			if (values == null) {
				values = value;
			} else {
				if (i != columnLine.length - 1) {
					values += ", " + value;
				} else {
					values += " and " + value;
				}
			}
		}
		return values;
	}

	/**
	 * Joins labels as "A", "A and B" or "A, B and C"; an empty array gives "".
	 */
	private String getCombinedField(String[] columnLine) {
		String fields = "";

		for (int i = 0; i < columnLine.length; i++) {
			if (i == 0) {
				fields = columnLine[i];
			} else {
				if (i != columnLine.length - 1) {
					fields += ", " + columnLine[i];
				} else {
					fields += " and " + columnLine[i];
				}
			}
		}
		return fields;
	}

	/**
	 * Writes to the class log at debug level and to the probe logger as a warning, but only when a
	 * probe logger was given.
	 */
	private void logError(String logEntry) {
		if (this.probeLogger != null) {
			log.debug(logEntry);
			this.probeLogger.warn(logEntry);
		}
	}
}
