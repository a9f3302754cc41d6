package com.wc.reporter.metric.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.core.internal.io.IOUtils;
import org.elasticsearch.http.HttpServerTransport;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.reindex.ReindexPlugin;
import org.elasticsearch.transport.Netty4Plugin;

/**
 * STAND-IN, not part of the library: starts a real Elasticsearch 7.17 node in this JVM from the
 * Maven Central jars (the server, the netty4 HTTP transport and the reindex module), with
 * {@link PainlessStandIn} in place of the painless script language. Single node on 127.0.0.1,
 * a new temporary path.home, disk threshold checks off.
 */
public final class StandInNode {

    private StandInNode() {
    }

    /**
     * Starts a node whose HTTP port is the given one (0 picks a free port) and waits until it
     * answers.
     */
    public static Node start(final int port) throws Exception {
        final Path home = Files.createTempDirectory("es-stand-in");
        final Settings settings = Settings.builder()
                .put("cluster.name", "stand-in")
                .put("node.name", "stand-in")
                .put("path.home", home.toString())
                .put("discovery.type", "single-node")
                .put("network.host", "127.0.0.1")
                .put("http.port", port)
                .put("cluster.routing.allocation.disk.threshold_enabled", false)
                .build();
        final Node node = new Node(InternalSettingsPreparer.prepareEnvironment(settings, Map.of(), null, () -> "stand-in"),
                List.of(Netty4Plugin.class, ReindexPlugin.class, PainlessStandIn.class), true) {
            // Unlike a plain Elasticsearch Node, whose close leaves path.home on disk, closing
            // this one also deletes the temporary home directory and all data in it.
            @Override
            public synchronized void close() throws IOException {
                super.close();
                IOUtils.rm(home);
            }
        };
        node.start();
        try (InputStream in = new URL("http://127.0.0.1:" + httpPort(node) + "/").openStream()) {
            in.readAllBytes();
        }
        return node;
    }

    public static int httpPort(final Node node) {
        return node.injector().getInstance(HttpServerTransport.class).boundAddress().publishAddress().getPort();
    }

    /**
     * Runs a node until the process is stopped; the only argument is the HTTP port, 9200 if none.
     */
    public static void main(final String[] args) throws Exception {
        final Node node = start(args.length > 0 ? Integer.parseInt(args[0]) : 9200);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                node.close();
            } catch (IOException e) {
                System.err.println("Could not stop the stand-in: " + e);
            }
        }));
        System.out.println("Elasticsearch stand-in " + org.elasticsearch.Version.CURRENT + " answers on http://127.0.0.1:" + httpPort(node) + "/");
        Thread.currentThread().join();
    }
}
