-- Loads a traces file ($input) with lorratro.TracesLoader and prints its records.
traces = LOAD '$input' USING lorratro.TracesLoader() AS (traceTime:double, timeStart:double, timeEnd:double, dataset:chararray, filename:chararray, hostname:chararray, scope:chararray, localSite:chararray, remoteSite:chararray, ip:chararray, eventType:chararray, clientState:chararray, uuid:chararray, usrdn:chararray);
DUMP traces;
