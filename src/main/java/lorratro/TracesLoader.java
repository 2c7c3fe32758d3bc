/*
 * Reads text files line by line as a Pig load function, parsing each line as a JSON object and
 * turning it into a 14-field tuple of three doubles followed by eleven strings. Pig calls
 * setLocation to register the input paths and getInputFormat to get a line-based TextInputFormat.
 * prepareToRead then stores the record reader in the in field, and getNext pulls lines from it
 * until it runs out. Lines that fail to parse or hold mistyped fields are dropped instead of
 * failing the job.
 */
package lorratro;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.pig.LoadFunc;
import org.apache.pig.PigException;
import org.apache.pig.backend.executionengine.ExecException;
import org.apache.pig.backend.hadoop.executionengine.mapReduceLayer.PigSplit;
import org.apache.pig.data.Tuple;
import org.apache.pig.data.TupleFactory;
import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class TracesLoader extends LoadFunc {

	/**
	 * Must be set by prepareToRead before getNext is called.
	 */
	protected RecordReader in = null;
    /**
     * Replaced with a new list for each record instead of being cleared.
     */
    private ArrayList<Object> mProtoTuple = null;
    private TupleFactory mTupleFactory = TupleFactory.getInstance();    
    
    @Override
	public Tuple getNext() throws IOException {
        try {
            // The loop repeats only when a line is skipped by continue; otherwise it returns a
            // tuple, or null once the reader has no more lines.
            while (true) {
                boolean notDone = in.nextKeyValue();
                if (!notDone) {
                    return null;
                }
                mProtoTuple = new ArrayList<Object>();
                // The value is the text of one line; the key, a byte offset from TextInputFormat,
                // is not used.
                Text value = (org.apache.hadoop.io.Text) in.getCurrentValue();

				int i=0;
				JSONParser parser=new JSONParser();
				Double traceTime=0.;
				Double timeStart=0.;
				Double timeEnd=0.;
				String dataset="";
				String filename="";
				String hostname="";
				String scope="";
				String localSite="";
				String remoteSite="";
				String ip="";
				String eventType="";
				String clientState="";
				String uuid="";
				String usrdn="";
				Object obj=null;
				String operation="";
				String country="";
				String transferResult="";
				String appid="";
			
				Map json_line;

				// Lines that are not valid JSON are skipped
				try {
					// Valid JSON that is not an object, such as the array [1,2], fails the Map
					// cast and is skipped as well.
					json_line=(Map) parser.parse(value.toString());
				} catch (ParseException | ClassCastException e1) {
					continue;
				}

				// Lines whose fields have unexpected types are skipped
				try {

					// Missing keys give null rather than throwing, so absent fields reach the tuple as
					// null instead of their initial defaults.
					traceTime = toDouble(json_line.get("traceTimeentryUnix"));
					timeStart = toDouble(json_line.get("timeStart"));
					timeEnd = toDouble(json_line.get("timeEnd"));
					dataset = (String)json_line.get("dataset");
					filename = (String)json_line.get("filename");
					hostname = (String)json_line.get("hostname");
					scope = (String)json_line.get("scope");
					localSite = (String)json_line.get("localSite");
					remoteSite = (String)json_line.get("remoteSite");
					ip = (String)json_line.get("ip");
					eventType = (String)json_line.get("eventType");
					clientState = (String)json_line.get("clientState");

					// uuid may be either a plain string or a JSON array
					obj = json_line.get("uuid");
					// A uuid of ["a","b"] is stored as its JSON text, while a numeric uuid fails
					// the String cast and skips the line.
					if (obj instanceof JSONArray) 
						uuid = ((JSONArray)obj).toString();
					else
						uuid = (String)json_line.get("uuid");


					usrdn = (String)json_line.get("usrdn");


				} catch (java.lang.ClassCastException e) {
					continue;
				}

				// These positions form the output schema: 0 to 2 are the doubles and 3 to 13 are
				// the strings, in this order.
				mProtoTuple.add(traceTime);
				mProtoTuple.add(timeStart);
				mProtoTuple.add(timeEnd);
				mProtoTuple.add(dataset);
				mProtoTuple.add(filename);
				mProtoTuple.add(hostname);
				mProtoTuple.add(scope);
				mProtoTuple.add(localSite);
				mProtoTuple.add(remoteSite);
				mProtoTuple.add(ip);
				mProtoTuple.add(eventType);
				mProtoTuple.add(clientState);
				mProtoTuple.add(uuid);
				mProtoTuple.add(usrdn);

				Tuple t= mTupleFactory.newTuple(mProtoTuple); 
                return t;
            }
            }
        catch (InterruptedException e) {
            // An interrupted read is wrapped in Pig's ExecException with code 6018 and marked as a
            // remote environment error.
            int errCode = 6018;
            String errMsg = "Error while reading input";
            throw new ExecException(errMsg, errCode,
                    PigException.REMOTE_ENVIRONMENT, e);
            }
    }    

	// Any JSON number as its double value; null stays null, and a non-number throws
	// ClassCastException, which skips its line
	private static Double toDouble(Object value) {
		// For example, an integer value of 1500000000 becomes 1.5E9.
		return value == null ? null : ((Number) value).doubleValue();
	}

	@Override
	public InputFormat getInputFormat() {
		return new TextInputFormat();
	}

	@Override
	public void prepareToRead(RecordReader in, PigSplit split) {
		this.in=in;
	}

	@Override
	public void setLocation(String location, Job job) throws IOException {
		// The location string may hold several comma-separated paths, which setInputPaths splits.
		FileInputFormat.setInputPaths(job,location);
	}

}
