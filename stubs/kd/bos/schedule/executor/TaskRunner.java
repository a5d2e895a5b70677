/*
 * Stand-in for the host platform's scheduler: the start of the module's scheduled tasks.
 * Usage: TaskRunner <data.json> <task class> [key=value ...]
 * Loads the data file into the store, sets the request context, runs the task with the parameters,
 * then prints every row of the store (the messages sent are the rows of soebs_sentmessage).
 */
package kd.bos.schedule.executor;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class TaskRunner {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: TaskRunner <data.json> <task class> [key=value ...]");
            System.exit(2);
        }
        DataStore.loadJson(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        Map<String, Object> params = new HashMap<>();
        for (int i = 2; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        RequestContext context = RequestContext.get();
        AbstractTask task = (AbstractTask) Class.forName(args[1]).newInstance();
        task.execute(context, params);
        for (String entity : DataStore.entities()) {
            for (DynamicObject row : DataStore.rows(entity)) {
                System.out.println(row);
            }
        }
    }
}
