import com.fasterxml.jackson.databind.ObjectMapper;
import com.galvotro.storage.Storage;
import com.google.protobuf.ByteString;

import java.io.File;
import java.util.stream.Collectors;

/**
 * Stores each event given after the config file and the partition, reads each back by its id,
 * then searches the partition and lists its paths.
 * <p/>
 * Usage: StorageExample CONFIG PARTITION EVENT...
 */
public class StorageExample {
    public static void main(String[] args) throws Exception {
        Storage storage = new ObjectMapper().readValue(new File(args[0]), Storage.class);
        String partition = args[1];
        storage.start();

        long from = System.currentTimeMillis();
        for (int i = 2; i < args.length; i++) {
            long id = storage.storeEvent(ByteString.copyFromUtf8(partition), System.currentTimeMillis(),
                    ByteString.copyFromUtf8(args[i]));
            System.out.println("stored " + id + ": " + storage.getEventContent(id).toStringUtf8());
        }
        // The to-second is excluded, so the range ends a second after the last event.
        long to = System.currentTimeMillis() + 1000;

        System.out.println("search " + partition + ": " + storage.search(partition, from, to)
                .map(ByteString::toStringUtf8).collect(Collectors.toList()));
        storage.ref.paths("events", ByteString.copyFromUtf8(partition + "/"))
                .forEach(path -> System.out.println("path " + path.toStringUtf8()));
        storage.stop();
    }
}
