import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Logs each line of standard input through log4j2, which hands it to the ArmAppender named in
 * the configuration given by -Dlog4j2.configurationFile.
 */
public class ArmExample {

	public static void main(String[] args) throws Exception {
		Logger log = LogManager.getLogger(ArmExample.class);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			log.info(line);
		}
	}
}
