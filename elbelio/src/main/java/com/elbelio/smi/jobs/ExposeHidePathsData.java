/*
 * Holds the request of an expose or hide paths job: FC port, port number, host group, initiator
 * WWNs, LU identity rows and lun numbers. ExposeHidePaths reads these through the getters, and
 * toString formats them for logs.
 */
package com.elbelio.smi.jobs;

import com.elbelio.smi.common.FCPort;

import java.util.Arrays;

class ExposeHidePathsData {

	FCPort fcPort;
	short portNum;
	short hostGrp;
	String[] initiatorPorts;
	/**
	 * ExposeHidePaths.checkLUVals reads each row as DKC, CU and LDEV at indexes 0, 1 and 2.
	 */
	short[][] luVals;
	short[] sLunNums;
	
	public ExposeHidePathsData(FCPort fcPort,
							   short portNum,
							   short hostGrp,
							   String[] initiatorPorts,
							   short[][] luVals,
							   short[] sLunNums) {
		this.fcPort = fcPort;
		this.portNum = portNum;
		this.hostGrp = hostGrp;
		// The arrays are kept by reference, so changes made through them elsewhere, such as
		// sorting initiatorPorts, show up here.
		this.luVals = luVals;
		this.sLunNums = sLunNums;
		this.initiatorPorts = initiatorPorts;
	}

	/**
	 * @return Returns the fcPort.
	 */
	protected FCPort getFCPort() {
		return fcPort;
	}

	/**
	 * @return Returns the hostGrp.
	 */
	protected short getHostGrp() {
		return hostGrp;
	}

	/**
	 * @return Returns the initiatorPorts.
	 */
	protected String[] getInitiatorPorts() {
		return initiatorPorts;
	}
	/**
	 * @return Returns the luVals.
	 */
	protected short[][] getLuVals() {
		return luVals;
	}

	/**
	 * @return Returns the portNum.
	 */
	protected short getPortNum() {
		return portNum;
	}

	/**
	 * @return Returns the sLunNums.
	 */
	protected short[] getsLunNums() {
		return sLunNums;
	}
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ExposeHidePathsData\nfcPort=");
		builder.append(this.fcPort);
		builder.append(", portNum=");
		builder.append(this.portNum);
		builder.append(", hostGrp=");
		builder.append(this.hostGrp);
		builder.append(",initiatorPorts=\"");
		builder.append(Arrays.toString(this.initiatorPorts));
		builder.append("\", luVals=");
		if(null != this.luVals) {
			builder.append("\"");
			// Rows are joined with commas inside one pair of quotes. For example,
			// {{1,2,3},{1,2,4}} gives "[1, 2, 3],[1, 2, 4]".
			for(int x = 0; x < this.luVals.length; x++) {
				short[] luVal = this.luVals[x];
				if(x > 0) {
					builder.append(",");
				}
				builder.append(Arrays.toString(luVal));
			}
			builder.append("\"");
		} else {
			builder.append("null");
		}
		builder.append(", sLunNum=\"");
		builder.append(Arrays.toString(this.sLunNums));
		builder.append("\"");
		return builder.toString();
	}
}
