package ssw.mj.vm;

import java.io.IOException;

public class Interpreter {
    /**
     * The main function. This function interprets command line options
     * and either start the virtual machine in graphical user interface
     * mode or executes a MicroJava class file in the terminal output.
     * @param args the command line arguments given to the program
     */
  public static void main(String[] args) {
		int        idx = 0;      // next argument to parse
      boolean    err = false;  // true if loading the class file failed
      // Without arguments the graphical interface starts.
      boolean    ui = args.length == 0;
      String     name = "";
      VM         vm = new VM( new CommandIO(System.in, System.out) );

		// parse the switches
      for(; idx < args.length && args[idx].charAt(0) == '-'; idx++) {
        ui |= args[idx].equalsIgnoreCase("-UI");
        vm.debug |= args[idx].equalsIgnoreCase("-DEBUG");
      }

      // The class name is expected right after the switches.

      // get the class file name
      if (idx < args.length) name = args[idx];

      try {
          vm.load(name);
      }
      catch (IOException   ex) {
        err = true;
        // In UI mode load errors are not printed and the window opens anyway.
        if (! ui) System.out.println(
                new StringBuffer("File '").append(name)
                .append("' not found.").toString()
        );
      }
      catch (FormatException ex) {
        err = true;
        if (! ui) {
            System.out.println(
                new StringBuffer("File '").append(name)
                .append("' is not a valid MicroJava class file.").toString()
            );
            System.out.println(
                new StringBuffer("Explanation: ")
                .append(ex.getMessage()).toString()
            );
        }
      }

      if (ui) new UI(vm, name);
      else if (! err)
         vm.interpret();
  }
}
