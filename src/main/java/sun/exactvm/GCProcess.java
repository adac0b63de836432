package sun.exactvm;

public final class GCProcess {
    protected static final String DEFAULT_NAME = "";
    private long backPtr;
    private String _name = DEFAULT_NAME;

    private GCProcess() { }

    private native String getName0();
    public native long limit();
    public String name() {
	// Caches the first native result, and later calls return it without asking again.
	if (_name == DEFAULT_NAME)
	    _name = getName0();
	return _name;
    }

    public native String status();
    public native long toDo();
}
