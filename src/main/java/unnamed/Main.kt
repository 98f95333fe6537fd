package unnamed

/** The class through which the program's resources (s.py) are read. */
class Main
