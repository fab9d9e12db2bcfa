/*
 * Stand-in for the JSR-135 RecordControl interface, which no served jar holds: only the members
 * that AMREditor calls.
 */
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;

public interface RecordControl extends Control {
	void setRecordStream(OutputStream stream);

	void startRecord();

	void commit() throws IOException;
}
