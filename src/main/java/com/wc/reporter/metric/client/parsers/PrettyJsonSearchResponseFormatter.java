/*
 * Writes each search response to the stream as indented JSON, by parsing the response's JSON text
 * with Jackson and writing it out again with the default pretty printer.
 */
package com.wc.reporter.metric.client.parsers;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.elasticsearch.action.search.SearchResponse;

public class PrettyJsonSearchResponseFormatter implements ISearchResponseParser {

    private final OutputStream output;

    public PrettyJsonSearchResponseFormatter(OutputStream output) {
        this.output = output;
    }

    @Override
    public void accept(SearchResponse searchResponse) {
        try {
            // The bytes are UTF-8 with no trailing newline, and the stream is neither flushed nor
            // closed here.
            output.write(new ObjectMapper().writerWithDefaultPrettyPrinter()
                    .writeValueAsString(new ObjectMapper().readTree(searchResponse.toString()))
                    .getBytes(StandardCharsets.UTF_8)
            );
        } catch (IOException e) {
            // Parse and write errors are printed to stderr and not rethrown.
            System.err.println("ERROR: Could not convert data to pretty json. " + e);
        }
    }
}
