package com.wc.reporter.metric.client;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.wc.reporter.metric.client.parsers.IAuditSearchResponseParser;
import com.wc.reporter.metric.client.parsers.ISearchResponseParser;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.ingest.GetPipelineRequest;
import org.elasticsearch.action.ingest.GetPipelineResponse;
import org.elasticsearch.action.ingest.PutPipelineRequest;
import org.elasticsearch.action.search.ClearScrollRequest;
import org.elasticsearch.action.search.ClearScrollResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.action.support.master.AcknowledgedResponse;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.action.update.UpdateResponse;
import org.elasticsearch.client.Cancellable;
import org.elasticsearch.client.Node;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.core.CountRequest;
import org.elasticsearch.client.core.CountResponse;
import org.elasticsearch.client.indices.GetIndexTemplatesRequest;
import org.elasticsearch.client.indices.GetIndexTemplatesResponse;
import org.elasticsearch.client.indices.IndexTemplateMetadata;
import org.elasticsearch.client.indices.IndexTemplatesExistRequest;
import org.elasticsearch.client.indices.PutIndexTemplateRequest;
import org.elasticsearch.common.bytes.BytesArray;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.index.reindex.BulkByScrollResponse;
import org.elasticsearch.index.reindex.DeleteByQueryRequest;
import org.elasticsearch.index.reindex.UpdateByQueryRequest;
import org.elasticsearch.search.Scroll;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;
import org.elasticsearch.xcontent.XContentType;

/**
 * A class dedicated to reading and writing the user's audit index.
 */
public class ReportClient implements Closeable {

  private static final Level LEVEL_MED = Level.INFO;
  private static final Level LEVEL_MIN = Level.WARN;

  private static final ObjectMapper JSON_MAPPER = new ObjectMapper();
    
  private final RestHighLevelClient client;
  private final Logger logger = LogManager.getContext(false).getLogger(ReportClient.class);

  private ReportClient(RestClientBuilder client) {
    this.client = new RestHighLevelClient(client);
  }
  
  @Override
  public void close() throws IOException {
    this.client.close();
  }

  private SearchResults createResult(SearchResponse response) {
    if (logger.isEnabled(LEVEL_MED))
      logger.log(LEVEL_MED, "Response: " + response.toString());
    final SearchResults result = SearchResults.createResult(response);
    if (logger.isEnabled(LEVEL_MIN))
      logger.log(LEVEL_MIN, "Result: " + result);
    return result;
  }
  
  /**
   * Perform the search request on the audit index and catalog the results.
   * This uses scroll to get all of the data.  This returns a list, one per
   * request, since it's possible to have lots of scroll calls.
   * 
   * @param request
   * @param consumer
   * 
   * @return a list of the SearchResults for each call and/or scroll.
   * @throws IOException 
   */
  public List<SearchResults> performScrollSearch(SearchRequest request, IAuditSearchResponseParser consumer) throws IOException {
    List<SearchResults> returnValue = new ArrayList<>();
    // The 2 minute keep-alive only has to cover the gap between two scroll calls, including the
    // time the consumer spends in accept.
    Scroll scroll = new Scroll(TimeValue.timeValueMinutes(2L));
    request.scroll(scroll);

    if (logger.isEnabled(LEVEL_MIN))
      logger.log(LEVEL_MIN, "Starting scroll request: " + request);
    
    SearchResponse response = client.search(request, RequestOptions.DEFAULT);    
    returnValue.add(createResult(response));
    SearchHit[] searchHits = response.getHits().getHits();
    
    String scrollId = response.getScrollId();

    // The try starts once the scroll is open, so the clear in finally runs even when the
    // consumer or a scroll call throws.
    try {
      boolean keepQuerying = false;

      if (consumer != null) {
        consumer.start();
        keepQuerying = consumer.accept(searchHits);
      }

      // The loop ends when the consumer returns false, when a page comes back empty, or at once when
      // no consumer is given, so a null consumer yields only the first page.
      while (keepQuerying && searchHits != null && searchHits.length > 0) { 
        SearchScrollRequest scrollRequest = new SearchScrollRequest(scrollId); 
        scrollRequest.scroll(scroll); 
      
        if (logger.isEnabled(LEVEL_MIN))
          logger.log(LEVEL_MIN, "Scroll request: " + scrollRequest);
        response = client.scroll(scrollRequest, RequestOptions.DEFAULT); 
        returnValue.add(createResult(response));
        // Each scroll response can carry a new scroll id; the latest one is the one that must be
        // used for the next page and for the final clear.
        scrollId = response.getScrollId(); 
        searchHits = response.getHits().getHits(); 

        if (consumer != null) {
          keepQuerying = consumer.accept(searchHits);
        }

      }
      if (consumer != null) {
        consumer.stop();
      }
    } finally {
      //Cleanup
      ClearScrollRequest clearScrollRequest = new ClearScrollRequest(); 
      clearScrollRequest.addScrollId(scrollId); 
      try {
        if (logger.isEnabled(LEVEL_MIN))
          logger.log(LEVEL_MIN, "Clear Scroll id: " + scrollId);
        ClearScrollResponse clearScrollResponse = client.clearScroll(clearScrollRequest, RequestOptions.DEFAULT);
        if (logger.isEnabled(LEVEL_MIN))
          logger.log(LEVEL_MIN, "Clear Scroll response status: " + clearScrollResponse.status());
        // The clear result is appended as the last list entry, so callers get one entry per page
        // plus one for the clear.
        returnValue.add(SearchResults.createResult(clearScrollResponse));
        if (!clearScrollResponse.isSucceeded() && logger.isEnabled(Level.ERROR)) {
          logger.error("ERROR: Scroll id (" + scrollId + ") clear not successful. ");
        }
      } catch (Exception e) {
        if (logger.isEnabled(Level.ERROR)) {
          logger.error("ERROR: Scroll id (" + scrollId + ") clear failed. ", e);
        }
      }
    }

    return returnValue;


  }

  /**
   * Perform a PIT (Point In Time) search on the audit index. A PIT snapshot
   * is opened, and searches are paginated using search_after with the last
   * hit's sort values. This returns a list, one per request page.
   *
   * If the supplied SearchSourceBuilder has no _shard_doc sort, a tiebreaker
   * sort on _shard_doc is added automatically so that search_after works
   * deterministically.
   *
   * @param request
   * @param consumer
   *
   * @return a list of the SearchResults for each call.
   * @throws IOException
   */
  public List<SearchResults> performPitSearch(SearchRequest request, IAuditSearchResponseParser consumer) throws IOException {
    List<SearchResults> returnValue = new ArrayList<>();

    // When the request has no source, a fresh builder is used; this is a new object and is not
    // written back onto the request.
    SearchSourceBuilder source = request.source();
    if (source == null) {
      source = new SearchSourceBuilder();
    }

    // search_after requires a deterministic sort. Add a _shard_doc
    // tiebreaker if the caller didn't provide one.
    boolean hasTiebreaker = source.sorts() != null && source.sorts().stream()
      .anyMatch(s -> s instanceof FieldSortBuilder && "_shard_doc".equals(((FieldSortBuilder)s).getFieldName()));
    if (!hasTiebreaker) {
      source.sort(SortBuilders.fieldSort("_shard_doc").order(SortOrder.ASC));
    }

    // The PIT is opened on the request's indices, and the later search goes to the bare _search
    // path because a PIT search must not name indices.
    String indices = String.join(",", request.indices());
    String pitId = openPit(indices, "2m");
    if (logger.isEnabled(LEVEL_MIN))
      logger.log(LEVEL_MIN, "Starting PIT search with id: " + pitId);

    // The try starts only after the PIT is open, so the finally always has a real id to close,
    // even when the search or the consumer throws.
    try {
      boolean keepQuerying = false;

      if (consumer != null) {
        consumer.start();
      }

      // First page
      SearchResponse response = executePitSearch(source, pitId, "2m", null);
      returnValue.add(createResult(response));
      SearchHit[] searchHits = response.getHits().getHits();

      if (consumer != null) {
        keepQuerying = consumer.accept(searchHits);
      }

      // Subsequent pages via search_after
      while (keepQuerying && searchHits != null && searchHits.length > 0) {
        // The last hit's sort values become the cursor for the next page; this relies on the sort
        // added above so every hit carries sort values.
        Object[] searchAfter = searchHits[searchHits.length - 1].getSortValues();
        response = executePitSearch(source, pitId, "2m", searchAfter);
        returnValue.add(createResult(response));
        searchHits = response.getHits().getHits();

        if (consumer != null) {
          keepQuerying = consumer.accept(searchHits);
        }
      }

      // stop is skipped when an exception escapes the loop, unlike the PIT close in finally.
      if (consumer != null) {
        consumer.stop();
      }
    } finally {
      // Always close the PIT to free server resources
      closePit(pitId);
    }

    return returnValue;
  }

  /**
   * Open a PIT (Point In Time) against the given indices.
   *
   * @param indices comma separated list of indices
   * @param keepAlive the keep alive duration (e.g. "2m")
   * @return the PIT id
   */
  private String openPit(String indices, String keepAlive) throws IOException {
    org.elasticsearch.client.Request pitRequest =
      new org.elasticsearch.client.Request("POST", "/" + indices + "/_pit");
    pitRequest.addParameter("keep_alive", keepAlive);
    if (logger.isEnabled(LEVEL_MIN))
      logger.log(LEVEL_MIN, "Opening PIT for indices: " + indices);
    org.elasticsearch.client.Response response =
      client.getLowLevelClient().performRequest(pitRequest);
    try (org.elasticsearch.xcontent.XContentParser parser = org.elasticsearch.xcontent.XContentType.JSON.xContent()
        .createParser(org.elasticsearch.xcontent.NamedXContentRegistry.EMPTY,
            org.elasticsearch.xcontent.DeprecationHandler.THROW_UNSUPPORTED_OPERATION,
            response.getEntity().getContent())) {
      Map<String, Object> map = parser.map();
      // The response body is expected to carry the PIT id under "id"; if it is missing this
      // returns null and later searches carry a null id.
      return (String)map.get("id");
    }
  }

  /**
   * Execute a search against the given PIT. On the first request,
   * searchAfter should be null. On subsequent requests, pass the
   * sort values from the last hit of the previous page. The source
   * must be pre-seeded with a deterministic sort that includes a
   * unique tiebreaker (e.g., _shard_doc).
   *
   * The pit and search_after clauses are injected at the JSON level.
   */
  private SearchResponse executePitSearch(SearchSourceBuilder source, String pitId,
                                          String keepAlive, Object[] searchAfter) throws IOException {
    // The builder is round-tripped through JSON so the pit and search_after keys, which this
    // builder is not asked to hold, can be added as plain map entries.
    Map<String, Object> body = JSON_MAPPER.readValue(source.toString(),
        new TypeReference<Map<String, Object>>() {});

    Map<String, Object> pit = new HashMap<>();
    pit.put("id", pitId);
    pit.put("keep_alive", keepAlive);
    body.put("pit", pit);

    // Null or empty sort values mean the first page, so no search_after key is sent.
    if (searchAfter != null && searchAfter.length > 0) {
      body.put("search_after", Arrays.asList(searchAfter));
    }

    String requestBody = JSON_MAPPER.writeValueAsString(body);

    if (logger.isEnabled(LEVEL_MED))
      logger.log(LEVEL_MED, "PIT search request: " + requestBody);

    org.elasticsearch.client.Request searchRequest =
      new org.elasticsearch.client.Request("GET", "/_search");
    searchRequest.setJsonEntity(requestBody);
    org.elasticsearch.client.Response response =
      client.getLowLevelClient().performRequest(searchRequest);
    try (org.elasticsearch.xcontent.XContentParser parser = org.elasticsearch.xcontent.XContentType.JSON.xContent()
        .createParser(org.elasticsearch.xcontent.NamedXContentRegistry.EMPTY,
            org.elasticsearch.xcontent.DeprecationHandler.THROW_UNSUPPORTED_OPERATION,
            response.getEntity().getContent())) {
      return SearchResponse.fromXContent(parser);
    }
  }

  /**
   * Close a PIT and free the server resources associated with it.
   * Any errors are logged but not rethrown, since we generally call
   * this from a finally block.
   */
  private void closePit(String pitId) {
    try {
      org.elasticsearch.client.Request pitRequest =
        new org.elasticsearch.client.Request("DELETE", "/_pit");
      // The id is placed into the JSON by string concatenation, so it is inserted without any
      // escaping.
      pitRequest.setJsonEntity("{\"id\":\"" + pitId + "\"}");
      if (logger.isEnabled(LEVEL_MIN))
        logger.log(LEVEL_MIN, "Closing PIT id: " + pitId);
      client.getLowLevelClient().performRequest(pitRequest);
    } catch (Exception e) {
      if (logger.isEnabled(Level.ERROR)) {
        logger.error("ERROR: PIT id (" + pitId + ") close failed. ", e);
      }
    }
  }

  /**
   * Perform the search request on the audit index and catalog the results.
   * 
   * @param request
   * @param consumer an optional consumer
   * 
   * @return the SearchResults for the call.
   * @throws IOException 
   */
  public SearchResults performSearch(SearchRequest request, ISearchResponseParser consumer) throws IOException {    
    if (logger.isEnabled(LEVEL_MIN))
      logger.log(LEVEL_MIN, "Search request: " + request.toString());
    SearchResponse response = client.search(request, RequestOptions.DEFAULT);
    // The summary is built before the consumer runs, so it reflects the raw response regardless of
    // what the consumer does.
    SearchResults result = createResult(response);
    if (consumer != null) {
      consumer.accept(response);
    }
    return result;
  }
  
  public IndexResponse performIndex(IndexRequest request) throws IOException {
    if (logger.isEnabled(LEVEL_MIN))
      logger.log(LEVEL_MIN, "Index request: " + request.toString());
    return client.index(request, RequestOptions.DEFAULT);
  }
      
  public UpdateResponse performUpdate(UpdateRequest request) throws IOException {
    if (logger.isEnabled(LEVEL_MIN))
      logger.log(LEVEL_MIN, "Update request: " + request.toString());
    return client.update(request, RequestOptions.DEFAULT);
  }

  public CountResponse performCount(CountRequest request) throws IOException {
    if (logger.isEnabled(LEVEL_MIN))
      logger.log(LEVEL_MIN, "Count request: " + request.query());
    //Would be awesome if this took a consumer
    return client.count(request, RequestOptions.DEFAULT);
  }

  public BulkByScrollResponse performDelete(DeleteByQueryRequest request) throws IOException{
    if (logger.isEnabled(LEVEL_MIN))
      logger.log(LEVEL_MIN, "Delete request: " + request.getSearchRequest().toString());
    //Would be awesome if this too took a consumer
    return client.deleteByQuery(request, RequestOptions.DEFAULT);
  }
  
  public BulkResponse performBulkInsert(BulkRequest request) throws IOException {
    if (logger.isEnabled(LEVEL_MIN))
      logger.log(LEVEL_MIN, String.format("Performing bulk insert: %s", request.toString()));
    BulkResponse response = client.bulk(request, RequestOptions.DEFAULT);
    if (logger.isEnabled(LEVEL_MIN)) {
      logger.log(LEVEL_MIN, String.format("Bulk insert took %s and has failures: %s", response.getIngestTook(), response.hasFailures()));
      if (response.hasFailures())
        logger.log(LEVEL_MIN, String.format("Bulk insert failure: %s", response.buildFailureMessage()));
    }
    return response;
  }
    
  public void performAsyncUpdate(UpdateByQueryRequest request, CancellableActionInterface<BulkByScrollResponse> monitor) {
    // This runs an update by query task in the background.  Callers should
    // check its status periodically if they want the status updated or to
    // determine if the task has succeeded.
    if (logger.isEnabled(LEVEL_MIN))
      logger.log(LEVEL_MIN, String.format("Async update: %s", request.toString()));
    // The call returns immediately; the monitor receives the result callback and is given the
    // cancel handle so callers can stop the task.
    Cancellable cancelTask = client.updateByQueryAsync(request, RequestOptions.DEFAULT, monitor);
    monitor.setCancelTask(cancelTask);
  }
  
  private String getDescription(String pipelinedata) {
    // DOTALL lets the match span a multi-line pipeline body; the first quoted "description" value
    // is captured, with no support for escaped quotes inside it.
    final Pattern pattern = Pattern.compile(".*\"description\":[ ]*\"([^\"]*)\".*", Pattern.DOTALL);
    final Matcher m = pattern.matcher(pipelinedata);
    if (m.matches())
      return m.group(1);
    // When no description is found the whole text is returned, so two pipelines without
    // descriptions compare by their full text.
    return pipelinedata;
  }
  
  public void performPipelineUpdate(String pipelineName, String pipelineData) throws IOException {
    if (logger.isEnabled(LEVEL_MIN))
      logger.log(LEVEL_MIN, String.format("Pipeline update: %s", pipelineName));
    
    GetPipelineRequest request = new GetPipelineRequest(new String[] {pipelineName});
    GetPipelineResponse response = client.ingest().getPipeline(request, RequestOptions.DEFAULT);
    
    // The pipeline is left alone only when it exists and its description matches; any description
    // change forces a put of the full pipeline.
    final boolean isFound = response.isFound() && (getDescription(pipelineData).equals(getDescription(response.toString())));

    if (isFound) {
      if (logger.isEnabled(LEVEL_MIN))
        logger.log(LEVEL_MIN, String.format("Pipeline already exists: %s", pipelineName));
    }
    else {
      
      PutPipelineRequest putRequest = new PutPipelineRequest(pipelineName,
          new BytesArray(pipelineData.getBytes(StandardCharsets.UTF_8)),
          XContentType.JSON);

      AcknowledgedResponse putResponse = client.ingest().putPipeline(putRequest, RequestOptions.DEFAULT);

      if (logger.isEnabled(LEVEL_MIN))
        logger.log(LEVEL_MIN, String.format("Updated pipeline %s? %s", pipelineName, putResponse.isAcknowledged()));
    }
  }
  
  public void performTemplateUpdate(String templateName, String templateJson) throws IOException {
    if (logger.isEnabled(LEVEL_MIN))
      logger.log(LEVEL_MIN, String.format("Template update: %s", templateName));

    // First check if the template exists.
    IndexTemplatesExistRequest existsRequest = new IndexTemplatesExistRequest(templateName);
    
    boolean exists = client.indices().existsTemplate(existsRequest, RequestOptions.DEFAULT);
    List<IndexTemplateMetadata> templates = new ArrayList<>();
    
    if (exists) {
      GetIndexTemplatesRequest request = new GetIndexTemplatesRequest(templateName);    
      GetIndexTemplatesResponse getResponse = client.indices().getIndexTemplate(request, RequestOptions.DEFAULT);
      templates = getResponse.getIndexTemplates();
    }

    // Now parse the source json and see if we should output it...
    PutIndexTemplateRequest putRequest = new PutIndexTemplateRequest(templateName).source(templateJson, org.elasticsearch.xcontent.XContentType.JSON);   
    boolean addTemplate = false;

    // A missing template, or one whose version differs in either direction, is written; an equal
    // version, including both null, leaves it unchanged.
    if (templates.isEmpty()) {
      addTemplate = true;
    }
    else if (templates.size() > 1) {
      // A name can match more than one template, since template names accept wildcards; that case
      // is rejected rather than guessing which one to compare.
      throw new IOException("ERROR: Incorrect number of templates found " + templates);
    }
    else {
      // Get the first...
      IndexTemplateMetadata template = templates.iterator().next();

      Integer currentVersion = template.version();

      if (Objects.equals(putRequest.version(), currentVersion)) {
        if (logger.isEnabled(LEVEL_MIN))
          logger.log(LEVEL_MIN, String.format("Template %s is current version %d", templateName, currentVersion));
      }
      else {
        addTemplate = true;
        if (logger.isEnabled(LEVEL_MIN))
          logger.log(LEVEL_MIN, String.format("Existing template %s found with older version %d", templateName, currentVersion));
      }
    }

    if (addTemplate) {
      AcknowledgedResponse putResponse = client.indices().putTemplate(putRequest, RequestOptions.DEFAULT);

      if (logger.isEnabled(LEVEL_MIN))
        logger.log(LEVEL_MIN, String.format("Updated template %s? %s", templateName, putResponse.isAcknowledged()));
    }
  }
  

  public static ReportClientBuilder builder() {
    return new ReportClientBuilder();
  }

  public static final class ReportClientBuilder {
    private final List<HttpHost> metricServers = new ArrayList<>();
    /**
     * Both timeouts are in milliseconds and default to 5000, i.e. 5 seconds.
     */
    private int timeout = 5000;
    private int connectTimeout = 5000;


    private ReportClientBuilder() {}

    /**
     * Hosts accumulate in call order; build with no hosts passes an empty array to the REST
     * client.
     */
    public ReportClientBuilder addMasterMetric(String host, int port, String protocol) {
      this.metricServers.add(new HttpHost(host, port, protocol));
      return this;
    }

    public ReportClientBuilder setTimeout(int timeout) {
      this.timeout = timeout;
      return this;
    }

    public ReportClientBuilder setConnectTimeout(int timeout) {
      this.connectTimeout = timeout;
      return this;
    }

    public ReportClient build() {
      RestClientBuilder restClient = RestClient.builder(this.metricServers.toArray(new HttpHost[0]))
        .setFailureListener(new RestClient.FailureListener() {
          @Override
          public void onFailure(Node host) {
            Logger flogger = LogManager.getContext(false).getLogger(ReportClient.class);
            if (flogger.isEnabled(Level.ERROR)) {
              flogger.error("Failed to connect to host " + host);
            }
          }
        })
        .setRequestConfigCallback(
          new RestClientBuilder.RequestConfigCallback() {
            @Override
            public RequestConfig.Builder customizeRequestConfig(RequestConfig.Builder builder) {
              // The callback reads the builder fields when the REST client applies its request
              // config, not when build() is called.
              builder.setConnectTimeout(ReportClientBuilder.this.connectTimeout);
              return builder.setSocketTimeout(ReportClientBuilder.this.timeout);
            }
          });
      return new ReportClient(restClient);
    }

  }

}
