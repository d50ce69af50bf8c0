/*
 * Turns arrays of fields into protocol lines through joinLine. Each build method puts the command
 * word and the sequence number in front of its fields.
 */
package cn.syvilor.messenger.protocol;

import cn.syvilor.messenger.support.StringUtils;

/**
 * Builds the text lines of the protocol: fields separated by single spaces, each line ended by
 * CR LF.
 */
public final class RequestBuilder {

	public String joinLine(String[] fields) {
		StringBuffer line = new StringBuffer();
		for (int i = 0; i < fields.length; i++) {
			// A null field still gets its separator, so {"A", null, "B"} gives "A  B" with two
			// spaces and every field keeps its position.
			if (i > 0)
				line.append(' ');
			if (fields[i] != null)
				line.append(fields[i]);
		}
		return line.append("\r\n").toString();
	}

	/**
	 * Keep-alive line RP.
	 */
	public String buildRpLine(int seq) {
		return joinLine(new String[] { "RP", seq + "" });
	}

	/**
	 * RCPI, the change of the own personal info, answered by ACPI.
	 */
	public String buildCommandLine(int seq, String displayName, String personalMessage, String local,
			String remote, String format, String value, String extension) {
		// Only the display name and the personal message are escaped; the remaining fields go into
		// the line as given.
		return joinLine(new String[] { "RCPI", seq + "", StringUtils.encodeText(displayName), StringUtils.encodeText(personalMessage), local, remote,
				format, value, extension });
	}
}
