// Stand-in for Flutter's StandardMessageCodec: null, booleans, ints, longs, doubles, strings, lists and maps.
package messaging;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChannelCodec {
    public ByteBuffer encode(Object message) {
        if (message == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, message);
        ByteBuffer buffer = ByteBuffer.allocateDirect(out.size()).order(ByteOrder.nativeOrder());
        buffer.put(out.toByteArray()).rewind();
        return buffer;
    }

    public Object decode(ByteBuffer message) {
        if (message == null) return null;
        message.order(ByteOrder.nativeOrder()).rewind();
        Object value = read(message);
        if (message.hasRemaining()) throw new IllegalArgumentException("Message corrupted");
        return value;
    }

    private void write(ByteArrayOutputStream out, Object value) {
        if (value == null) {
            out.write(0);
        } else if (value instanceof Boolean) {
            out.write((Boolean) value ? 1 : 2);
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            out.write(3);
            bytes(out, ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(((Number) value).intValue()));
        } else if (value instanceof Long) {
            out.write(4);
            bytes(out, ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putLong((Long) value));
        } else if (value instanceof Double || value instanceof Float) {
            out.write(6);
            while (out.size() % 8 != 0) out.write(0);
            bytes(out, ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putDouble(((Number) value).doubleValue()));
        } else if (value instanceof String) {
            out.write(7);
            byte[] utf8 = ((String) value).getBytes(StandardCharsets.UTF_8);
            size(out, utf8.length);
            out.write(utf8, 0, utf8.length);
        } else if (value instanceof List) {
            out.write(12);
            size(out, ((List<?>) value).size());
            for (Object item : (List<?>) value) write(out, item);
        } else if (value instanceof Map) {
            out.write(13);
            size(out, ((Map<?, ?>) value).size());
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                write(out, e.getKey());
                write(out, e.getValue());
            }
        } else {
            // BigInteger values and typed arrays (byte[], int[], long[], double[], float[]) reach
            // this throw in this stub, unlike Flutter's StandardMessageCodec, which writes each of
            // them under its own type byte.
            throw new IllegalArgumentException("Unsupported value: " + value);
        }
    }

    private static void size(ByteArrayOutputStream out, int size) {
        if (size < 254) {
            out.write(size);
        } else if (size <= 0xffff) {
            out.write(254);
            bytes(out, ByteBuffer.allocate(2).order(ByteOrder.nativeOrder()).putShort((short) size));
        } else {
            out.write(255);
            bytes(out, ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(size));
        }
    }

    private static void bytes(ByteArrayOutputStream out, ByteBuffer b) {
        out.write(b.array(), 0, b.capacity());
    }

    private Object read(ByteBuffer in) {
        int type = in.get() & 0xff;
        switch (type) {
            case 0: return null;
            case 1: return true;
            case 2: return false;
            case 3: return in.getInt();
            case 4: return in.getLong();
            case 6:
                while (in.position() % 8 != 0) in.get();
                return in.getDouble();
            case 7: {
                byte[] utf8 = new byte[readSize(in)];
                in.get(utf8);
                return new String(utf8, StandardCharsets.UTF_8);
            }
            case 12: {
                int n = readSize(in);
                List<Object> list = new ArrayList<>(n);
                for (int i = 0; i < n; i++) list.add(read(in));
                return list;
            }
            case 13: {
                int n = readSize(in);
                Map<Object, Object> map = new HashMap<>();
                for (int i = 0; i < n; i++) map.put(read(in), read(in));
                return map;
            }
            // Type bytes 5, 8 to 11 and 14 end here as corrupted in this stub, whereas Flutter's
            // StandardMessageCodec reads them as a BigInteger and as typed arrays.
            default: throw new IllegalArgumentException("Message corrupted");
        }
    }

    private static int readSize(ByteBuffer in) {
        int size = in.get() & 0xff;
        if (size < 254) return size;
        return size == 254 ? in.getShort() & 0xffff : in.getInt();
    }
}
