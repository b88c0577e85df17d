package ch.ipi.esv.util.reflection.clazz;

import ch.ipi.esv.util.global.GlobalException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.reflect.ConstructorUtils;

/**
 * Builds objects through public constructors chosen from the argument types. Failures become
 * IllegalArgumentException, except a GlobalException thrown by the constructor itself.
 */
@SuppressWarnings("javadoc")
public class ObjectFactory
{
    // strings
    private static final String NO_CLASS_GIVEN = "No class given";
    private static final String NO_CLASS_NAME_GIVEN = "No class name given";
    private static final String NO_CONSTRUCTOR_ARGUMENTS_GIVEN = "No constructor arguments given";
    private static final String CANNOT_GET_CONSTRUCTOR_FOR = "Can't get constructor for ";
    private static final String CANNOT_GET_CLASS_FOR = "Can't get class for ";
    private static final String WITH_ARGUMENTS = " with arguments ";

    private ObjectFactory()
    {
        // private constructor
    }

    /**
     * Create a new instance of the given class with the given constructor arguments.
     * <p>
     * Per default the constructor given next will be used.
     * </p>
     * <p>
     * If there is a null argument it may be casted to the correct type.
     * </p>
     * 
     * @param <T>
     *            the type of class.
     * @param clazz
     *            the class type.
     * @param constructorArguments
     *            the constructor arguments.
     * @return the object of type T.
     * @throws IllegalArgumentException
     *             if the arguments don't match the constructor argument count or types or other exceptions may be
     *             wrapped.
     */
    @SuppressWarnings("unchecked")
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "BC_UNCONFIRMED_CAST_OF_RETURN_VALUE", justification = "An instanceof is done")
    public static <T> T newInstance(Class<T> clazz, Object... constructorArguments)
    {
        Validate.notNull(clazz, NO_CLASS_GIVEN);
        // To pass a single null argument, cast it to Object so it is wrapped in an array rather
        // than taken as the array.
        Validate.notNull(constructorArguments, NO_CONSTRUCTOR_ARGUMENTS_GIVEN);

        // A null argument has no class to look up, so the two branches below pick the constructor
        // differently.
        boolean noNullArguments = true;
        for (Object argument : constructorArguments)
        {
            if (argument == null)
            {
                noNullArguments = false;
                break;
            }
        }

        Class<?>[] argumentClasses = null;

        // if there are no null arguments
        if (noNullArguments)
        {
            // get the classes of the arguments
            // extract the argument classes
            argumentClasses = new Class[constructorArguments.length];
            for (int i = 0; i < constructorArguments.length; i++)
            {
                // getClass gives the runtime type, for example Integer for an int parameter or a
                // subclass for a declared supertype. That is why a matching lookup follows.
                argumentClasses[i] = constructorArguments[i].getClass();
            }
            // use the parameter types of a compatible constructor, if there is one
            Constructor<T> matchingConstructor = ConstructorUtils.getMatchingAccessibleConstructor(clazz,
                    argumentClasses);
            if (matchingConstructor != null)
            {
                argumentClasses = matchingConstructor.getParameterTypes();
            }
        }
        else
        {
            // list of valid constructors
            List<Constructor<?>> possibleConstructors = new ArrayList<>();
            // if there is a null argument we have to check all constructors
            for (Constructor<?> constructor : clazz.getConstructors())
            {
                Class<?>[] parameterTypes = constructor.getParameterTypes();
                // skip those constructors with different parameter count
                if (parameterTypes.length != constructorArguments.length)
                {
                    continue;
                }
                boolean addConstructor = true;
                // check all arguments
                for (int i = 0; i < parameterTypes.length; i++)
                {
                    Class<?> parameterType = parameterTypes[i];
                    Object argument = constructorArguments[i];
                    // if argument is not null, and no suiting class, skip the constructor
                    if ((argument != null) && (!parameterType.isAssignableFrom(argument.getClass())))
                    {
                        addConstructor = false;
                        break;
                    }
                }
                if (addConstructor)
                {
                    possibleConstructors.add(constructor);
                }
            }
            // if there are no valid constructors
            if (possibleConstructors.isEmpty())
            {
                // join renders null arguments as empty strings, so "a", null gives "a, ".
                throw new IllegalArgumentException(CANNOT_GET_CONSTRUCTOR_FOR + clazz + WITH_ARGUMENTS
                        + StringUtils.join(constructorArguments, ", "));
            }
            // just get first constructor
            // TODO write comparator that sorts out constructors that themselves have argument types that can be a
            // super or subclass of another constructor argument type
            argumentClasses = possibleConstructors.get(0).getParameterTypes();
        }
        try
        {
            // In the null branch the types come from an existing public constructor, so this
            // lookup finds it.
            Constructor<T> constructor = clazz.getConstructor(argumentClasses);
            return constructor.newInstance(constructorArguments);
        }
        // handle with exceptions occurred when getting the constructor
        catch (SecurityException e)
        {
            throw handleMissingConstructor(clazz, argumentClasses, e);
        }
        catch (NoSuchMethodException e)
        {
            throw handleMissingConstructor(clazz, argumentClasses, e);
        }
        // handle with exceptions when calling the constructor
        catch (IllegalArgumentException e)
        {
            throw handleConstructorException(clazz, argumentClasses, e);
        }
        catch (InstantiationException e)
        {
            throw handleConstructorException(clazz, argumentClasses, e);
        }
        catch (IllegalAccessException e)
        {
            throw handleConstructorException(clazz, argumentClasses, e);
        }
        catch (InvocationTargetException e)
        {
            // A GlobalException from the constructor body is rethrown unwrapped so callers can
            // catch it by type. It must be unchecked, since this method declares nothing.
            if (e.getCause() != null && e.getCause() instanceof GlobalException)
            {
                throw (GlobalException) e.getCause();
            }
            else
            {
                throw handleConstructorException(clazz, argumentClasses, e);
            }
        }

    }

    /**
     * Create a new instance of the given class with the given constructor arguments.
     * <p>
     * Per default the constructor given next will be used.
     * </p>
     * <p>
     * If there is a null argument it may be casted to the correct type.
     * </p>
     * 
     * @param <T>
     *            the type of class.
     * @param className
     *            the name of the class type, must be of type T.
     * @param constructorArguments
     *            the constructor arguments.
     * @return the object of type T.
     * @throws IllegalArgumentException
     *             if the arguments don't match the constructor argument count or types or other exceptions may be
     *             wrapped.
     */
    @SuppressWarnings("unchecked")
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "BC_UNCONFIRMED_CAST_OF_RETURN_VALUE", justification = "An instanceof is done")
    public static <T> T newInstance(String className, Object... constructorArguments)
    {
        Validate.notNull(className, NO_CLASS_NAME_GIVEN);
        Validate.notNull(constructorArguments, NO_CONSTRUCTOR_ARGUMENTS_GIVEN);
        try
        {
            // Class.forName uses this class's loader and runs static initializers. The cast is
            // unchecked, so a wrong T surfaces only as a ClassCastException at the caller.
            Class<T> clazz = (Class<T>) Class.forName(className);
            return newInstance(clazz, constructorArguments);
        }
        // handle with exceptions occurred when getting the class
        catch (ClassNotFoundException e)
        {
            throw handleMissingClass(className, constructorArguments, e);
        }
    }

    // -------
    // Private methods
    // -------

    private static <T> IllegalArgumentException handleMissingConstructor(Class<T> clazz, Class<?>[] argumentClasses,
            Throwable e)
    {
        return createIllegalArgumentException(CANNOT_GET_CONSTRUCTOR_FOR, clazz.getName(), argumentClasses, e);
    }

    private static <T> IllegalArgumentException handleMissingClass(String className, Object[] arguments, Throwable e)
    {
        return createIllegalArgumentException(CANNOT_GET_CLASS_FOR, className, arguments, e);
    }

    private static <T> IllegalArgumentException handleConstructorException(Class<T> clazz, Object[] arguments,
            Throwable e)
    {
        return createIllegalArgumentException("Can't create object for ", clazz.getName(), arguments, e);
    }

    /**
     * Shared message format: stub, class name, " with arguments ", then the comma-joined
     * arguments, with the cause kept. Example: "Can't get constructor for a.B with arguments class
     * java.lang.String, int".
     */
    private static IllegalArgumentException createIllegalArgumentException(String stub, String className,
            Object[] arguments, Throwable e)
    {
        StringBuilder message = new StringBuilder(stub);
        message.append(className);
        message.append(WITH_ARGUMENTS);
        message.append(StringUtils.join(arguments, ", "));
        return new IllegalArgumentException(message.toString(), e);
    }

}
