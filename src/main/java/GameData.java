// Data kept between screens. The title loader drops the cache (sets it to null) before it reads
// the title data, so the memory is free again.
public class GameData {
    public static Object cache = null;
}
