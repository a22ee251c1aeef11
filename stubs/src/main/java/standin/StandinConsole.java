// Stand-in host: the server console as a command sender; what it is sent is recorded and printed "[console] text".
package standin;

import org.bukkit.command.ConsoleCommandSender;

public final class StandinConsole extends StandinSender implements ConsoleCommandSender {

    StandinConsole(StandinServer server) {
        super(server);
        super.setOp(true);
    }

    @Override
    protected String label() {
        return "console";
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public void setOp(boolean value) {
        throw new UnsupportedOperationException("Cannot change operator status of server console");
    }

    @Override
    public String toString() {
        return "StandinConsole";
    }
}
