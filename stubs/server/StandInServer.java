// Stand-in for the fleet's servers, not the real ones: the GraphQL API (R.string.server_link) and the
// REST data feed (FleetApi), on localhost. It works on the test data in data.json, in memory.
// Start from the repository root: mvn -q -f stubs/server/pom.xml compile exec:java
// System properties (the pom sets them): stub.port, stub.schema, stub.data, stub.outbox.

import com.google.gson.*;
import com.sun.net.httpserver.*;
import graphql.*;
import graphql.introspection.IntrospectionResultToSchema;
import graphql.schema.*;
import graphql.schema.idl.*;
import java.net.*;
import java.nio.file.*;
import java.time.Instant;
import java.util.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StandInServer {
    static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .serializeNulls().disableHtmlEscaping().create();
    static Map<String, Object> db;

    public static void main(String[] args) throws Exception {
        db = read(System.getProperty("stub.data", "stubs/server/data.json"));
        Map<String, Object> intro = (Map<String, Object>) read(System.getProperty("stub.schema", "src/main/graphql/schema.json")).get("data");
        var registry = new SchemaParser().buildRegistry(new IntrospectionResultToSchema().createSchemaDefinition(intro));
        GraphQL graphql = GraphQL.newGraphQL(new SchemaGenerator().makeExecutableSchema(registry, wiring())).build();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.getInteger("stub.port", 4000)), 0);
        server.createContext("/", ex -> handle(ex, graphql));
        server.start();
        System.out.println("Stand-in fleet server on " + server.getAddress());
    }

    static Map<String, Object> read(String path) throws Exception {
        return GSON.fromJson(Files.readString(Path.of(path)), Map.class);
    }

    static void handle(HttpExchange ex, GraphQL graphql) {
        int code = 200;
        Object body;
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = params(ex.getRequestURI().getRawQuery());
            if (!authorized(ex)) {
                code = 401;
                body = Map.of("error", "unauthorized");
            } else if (path.equals("/graphql") && ex.getRequestMethod().equals("POST")) {
                Map<String, Object> req = GSON.fromJson(new String(ex.getRequestBody().readAllBytes(), UTF_8), Map.class);
                Map<String, Object> vars = (Map<String, Object>) req.get("variables");
                body = graphql.execute(ExecutionInput.newExecutionInput((String) req.get("query"))
                        .operationName((String) req.get("operationName"))
                        .variables(vars == null ? Map.of() : vars)).toSpecification();
            } else if (path.equals("/v2/trips")) {
                List<Object> trips = (List<Object>) table("trips").getOrDefault(q.get("vin"), List.of());
                long skip = Long.parseLong(q.getOrDefault("skip", "0")), first = Long.parseLong(q.getOrDefault("first", "" + trips.size()));
                body = Map.of("trips", trips.stream().skip(skip).limit(first).toList());
            } else if (path.equals("/v2/vehicleSnapshot")) {
                Object snapshot = table("snapshots").get(q.get("vin"));
                body = snapshot == null ? Map.of("status", 404) : Map.of("status", 200, "data", snapshot);
            } else {
                code = 404;
                body = Map.of("error", "not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            body = Map.of("error", String.valueOf(e));
        }
        try (ex) {
            byte[] out = GSON.toJson(body).getBytes(UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(code, out.length);
            ex.getResponseBody().write(out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Any Authorization header "Bearer <token>" of a known user (AuthInterceptor adds one; a request may carry more). */
    static boolean authorized(HttpExchange ex) {
        List<String> given = ex.getRequestHeaders().getOrDefault("Authorization", List.of());
        return rows("users").stream().anyMatch(u -> u.get("token") != null && given.contains("Bearer " + u.get("token")));
    }

    static Map<String, String> params(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            String[] p = kv.split("=", 2);
            q.put(URLDecoder.decode(p[0], UTF_8), p.length > 1 ? URLDecoder.decode(p[1], UTF_8) : "");
        }
        return q;
    }

    static Map<String, Object> table(String name) { return (Map<String, Object>) db.get(name); }

    static List<Map<String, Object>> rows(String name) { return (List<Map<String, Object>>) db.get(name); }

    static Map<String, Object> find(String rows, String key, Object value) {
        return value == null ? null : rows(rows).stream().filter(r -> value.equals(r.get(key))).findFirst().orElse(null);
    }

    static Map<String, Object> arg(DataFetchingEnvironment e, String name) { return e.getArgument(name); }

    static Map<String, Object> src(DataFetchingEnvironment e) { return e.getSource(); }

    static String text(Object json) { return json == null || json instanceof String ? (String) json : GSON.toJson(json); }

    static synchronized boolean sendSms(Object message) throws Exception {
        Path outbox = Path.of(System.getProperty("stub.outbox", "stubs/server/target/sms-outbox.txt"));
        Files.createDirectories(outbox.toAbsolutePath().getParent());
        Files.writeString(outbox, Instant.now() + " " + GSON.toJson(message) + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return true;
    }

    static RuntimeWiring wiring() {
        DataFetcher<Object> group = e -> Map.of(); // Query.device, Mutation.vehicles, …: groups of operations
        return RuntimeWiring.newRuntimeWiring()
                .scalar(GraphQLScalarType.newScalar(Scalars.GraphQLString).name("DateTime").build())
                .type("Query", t -> t.dataFetcher("device", group).dataFetcher("models", group)
                        .dataFetcher("vehicles", group).dataFetcher("metadata", group))
                .type("Mutation", t -> t.dataFetcher("device", group).dataFetcher("vehicles", group)
                        .dataFetcher("sendEmergencySMS", e -> sendSms(arg(e, "input").get("message"))))
                .type("DeviceQuery", t -> t.dataFetcher("get", e -> find("devices", "deviceId", arg(e, "where").get("deviceId"))))
                .type("ModelQuery", t -> t.dataFetcher("get", e -> find("models", "id", arg(e, "where").get("id"))))
                .type("VehicleQuery", t -> t.dataFetcher("batteryRegressionData",
                        e -> text(table("batteryRegression").get(arg(e, "where").get("vin")))))
                .type("MetadataQuery", t -> t.dataFetcher("controller", e -> {
                    Map<String, Object> in = arg(e, "input");
                    Map<String, Object> formats = (Map<String, Object>) table("controllerMetadata").get(in.get("version"));
                    return find("devices", "id", in.get("clientId")) == null || formats == null ? null : text(formats.get(in.get("tag")));
                }))
                .type("DeviceMutation", t -> t.dataFetcher("markOtaStatus", e -> {
                    Map<String, Object> device = find("devices", "deviceId", arg(e, "where").get("deviceId"));
                    if (device != null) device.put("firmware", arg(e, "data").get("version"));
                    return device;
                }))
                .type("VehicleMutation", t -> t.dataFetcher("update", e -> {
                    Map<String, Object> vehicle = find("vehicles", "vin", arg(e, "where").get("vin"));
                    Map<String, Object> device = vehicle == null ? null : find("devices", "vin", vehicle.get("vin"));
                    Map<String, Object> change = (Map<String, Object>) arg(e, "data").get("device");
                    if (device != null && change != null && change.get("odoResetRequired") != null)
                        device.put("odoResetRequired", change.get("odoResetRequired"));
                    return vehicle;
                }))
                .type("Device", t -> t.dataFetcher("vehicle", e -> find("vehicles", "vin", src(e).get("vin"))))
                .type("Vehicle", t -> t.dataFetcher("device", e -> find("devices", "vin", src(e).get("vin")))
                        .dataFetcher("model", e -> find("models", "id", src(e).get("modelId"))))
                .build();
    }
}
