package lorratro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.pig.ExecType;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.pig.PigServer;
import org.apache.pig.backend.executionengine.ExecException;
import org.apache.pig.data.Tuple;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TracesLoaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// Loads the lines through Pig in local mode, as a user's script does
	private List<Tuple> load(String... lines) throws Exception {
		File file = tmp.newFile("traces.json");
		Files.write(file.toPath(), Arrays.asList(lines));
		PigServer pig = new PigServer(ExecType.LOCAL);
		pig.registerQuery("t = LOAD '" + file.toURI() + "' USING lorratro.TracesLoader();");
		List<Tuple> tuples = new ArrayList<Tuple>();
		pig.openIterator("t").forEachRemaining(tuples::add);
		pig.shutdown();
		return tuples;
	}

	@Test
	public void loadsTracesAsTuplesInFieldOrder() throws Exception {
		List<Tuple> tuples = load(
				"{\"traceTimeentryUnix\":1.5,\"timeStart\":2.0,\"timeEnd\":3.25,\"dataset\":\"ds\",\"filename\":\"fn\","
				+ "\"hostname\":\"h\",\"scope\":\"sc\",\"localSite\":\"ls\",\"remoteSite\":\"rs\",\"ip\":\"127.0.0.1\","
				+ "\"eventType\":\"get\",\"clientState\":\"DONE\",\"uuid\":\"u1\",\"usrdn\":\"dn\"}",
				"{\"traceTimeentryUnix\":4.0,\"uuid\":[\"a\",\"b\"]}");
		assertEquals(2, tuples.size());
		assertEquals(Arrays.<Object>asList(1.5, 2.0, 3.25, "ds", "fn", "h", "sc", "ls", "rs", "127.0.0.1", "get", "DONE", "u1", "dn"),
				tuples.get(0).getAll());
		Tuple partial = tuples.get(1);
		assertEquals(14, partial.size());
		assertEquals(4.0, partial.get(0));
		assertNull(partial.get(1));
		assertNull(partial.get(3));
		assertEquals("[\"a\",\"b\"]", partial.get(12));
		assertNull(partial.get(13));
	}

	@Test
	public void skipsBadLinesAndTakesIntegerTimes() throws Exception {
		List<Tuple> tuples = load(
				"{\"dataset\":\"first\"}",
				"this line is not json",
				"[\"not\", \"an object\"]",
				"{\"dataset\":\"bad\",\"timeStart\":\"soon\"}",
				"{\"dataset\":\"second\",\"timeStart\":1466000001}",
				"{\"dataset\":7}",
				"{\"dataset\":\"third\"}");
		assertEquals(3, tuples.size());
		assertEquals("first", tuples.get(0).get(3));
		assertEquals("second", tuples.get(1).get(3));
		assertEquals(1466000001.0, tuples.get(1).get(1));
		assertEquals("third", tuples.get(2).get(3));
	}

	@Test
	public void interruptedReadThrowsExecException() throws Exception {
		TracesLoader loader = new TracesLoader();
		loader.prepareToRead(new RecordReader<Object, Text>() {
			public boolean nextKeyValue() throws InterruptedException {
				throw new InterruptedException();
			}
			public void initialize(InputSplit split, TaskAttemptContext context) {}
			public Object getCurrentKey() { return null; }
			public Text getCurrentValue() { return null; }
			public float getProgress() { return 0; }
			public void close() {}
		}, null);
		try {
			loader.getNext();
			fail();
		} catch (ExecException e) {
			assertEquals(6018, e.getErrorCode());
		}
	}
}
